/*
 * A Unity player activity that loads the native GCS library when the class loads. It forwards
 * onCreate, onDestroy and onNewIntent to Utils, each after the superclass call.
 */
package com.obvovel.gcs;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerActivityExtension extends UnityPlayerActivity {

    boolean init = false;


    static {
        System.loadLibrary("GCS");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.OnCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.OnDestroy();
    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        // Intents delivered to an already running instance, such as through SINGLE_TOP, reach
        // Utils here.
        Utils.OnNewIntent(data);
    }
}
