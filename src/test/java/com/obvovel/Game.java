/*
 * Shared helpers for the Robolectric tests. open resets the ad system singleton and launches the
 * activity, and start builds the providers with fixed parameters and drains the main looper. log
 * reads back what was logged under one tag.
 */
package com.obvovel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.gcs.UnityPlayerActivityExtension;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What the game does in the tests: it opens the launcher activity in a new process (so without an
 * ad system yet) and starts the ad system with an Adjust app token.
 */
public final class Game
{
    public static ActivityController<UnityPlayerActivityExtension> open() throws ReflectiveOperationException
    {
        // Static fields survive from one test to the next, so the instance is set to null and the
        // next GetInstance builds a fresh ad system.
        final Field instance = AdSystem.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Robolectric.buildActivity(UnityPlayerActivityExtension.class).setup();
    }

    public static AdSystem start(UnityPlayerActivityExtension activity, Integer useSandbox)
    {
        final Map<Integer, Object> parameters = new HashMap<Integer, Object>();
        parameters.put(Parameters.EKey.ADJUST_APP_TOKEN, "app-token");
        parameters.put(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT, useSandbox);
        AdSystem.GetInstance().Start(activity, parameters, 0);
        // Drains the main looper, so work the providers posted during Start has run before a test
        // reads the log.
        idle();
        return AdSystem.GetInstance();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What was logged under the tag, a line each. */
    public static String log(String tag)
    {
        // Only entries logged under exactly this tag, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }
}
