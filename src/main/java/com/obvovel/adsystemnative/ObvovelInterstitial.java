/*
 * Passes interstitial ad callbacks to native code for the handle given at construction. There are
 * two parallel groups, standard and custom, and each has show, close, button error, reload and
 * remove. Enum arguments become their asInt() codes. A ready image bitmap is copied into a byte
 * array before crossing. After Release zeroes the handle, every callback returns early.
 */
package com.obvovel.adsystemnative;

import android.graphics.Bitmap;

import com.obvovel.adsystem.ObvovelInterstitial.EButton;
import com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError;
import com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason;

import java.nio.ByteBuffer;

public class ObvovelInterstitial implements com.obvovel.adsystem.ObvovelInterstitial.IObvovelInterstitial {


    public void OnObvovelInterstitialShow() {

        if (nativeHandle == 0) return;
        nativeOnObvovelInterstitialShow(nativeHandle);
    }

    public void OnObvovelInterstitialClose(EButton aButton) {

        if (nativeHandle == 0) return;
        nativeOnObvovelInterstitialClose(nativeHandle, aButton.asInt());
    }

    public void OnObvovelInterstitialButtonWithError(EButton aButton, EInterstitialError aError) {
        if (nativeHandle == 0) return;
        nativeOnObvovelInterstitialButtonWithError(nativeHandle, aButton.asInt(), aError.asInt());
    }

    public void OnObvovelInterstitialReloaded() {
        if (nativeHandle == 0) return;
        nativeOnObvovelInterstitialReloaded(nativeHandle);
    }

    public void OnObvovelInterstitialRemoved(ERemoveReason aReason) {
        if (nativeHandle == 0) return;
        nativeOnObvovelInterstitialRemoved(nativeHandle, aReason.asInt());
    }

    public void OnObvovelInterstitialImageBitmapReady(Bitmap imageBitmap, int aRotation, int aMediaLoop) {
        if (nativeHandle == 0) return;

        // A null bitmap is still forwarded, as a null array with the rotation and loop values,
        // rather than dropped.
        if (imageBitmap == null)
        {
            nativeOnObvovelInterstitialImageBitmapReady(nativeHandle, null, aRotation, aMediaLoop);
            return;
        }

        // The buffer is sized by getByteCount, which is row bytes times height. For example, a
        // 100x50 ARGB_8888 bitmap needs 20000 bytes. allocate gives a heap buffer, so array()
        // below returns those copied pixels.
        ByteBuffer buffer = ByteBuffer.allocate(imageBitmap.getByteCount());
        imageBitmap.copyPixelsToBuffer(buffer);

        // Only raw pixel bytes cross over. Width, height and pixel format are not passed with
        // them.
        nativeOnObvovelInterstitialImageBitmapReady(nativeHandle, buffer.array(), aRotation, aMediaLoop);
    }

    /**
     * The custom callbacks mirror the standard ones but use separate native entry points, so
     * native code can tell the two apart.
     */
    public void OnObvovelInterstitialCustomShow() {

        if (nativeHandle == 0) return;
        nativeOnObvovelInterstitialCustomShow(nativeHandle);
    }

    public void OnObvovelInterstitialCustomClose(EButton aButton) {

        if (nativeHandle == 0) return;
        nativeOnObvovelInterstitialCustomClose(nativeHandle, aButton.asInt());
    }

    public void OnObvovelInterstitialCustomButtonWithError(EButton aButton, EInterstitialError aError) {
        if (nativeHandle == 0) return;
        nativeOnObvovelInterstitialCustomButtonWithError(nativeHandle, aButton.asInt(), aError.asInt());
    }

    public void OnObvovelInterstitialCustomReloaded() {
        if (nativeHandle == 0) return;
        nativeOnObvovelInterstitialCustomReloaded(nativeHandle);
    }

    public void OnObvovelInterstitialCustomRemoved(ERemoveReason aReason) {
        if (nativeHandle == 0) return;
        nativeOnObvovelInterstitialCustomRemoved(nativeHandle, aReason.asInt());
    }


    private native void nativeOnObvovelInterstitialShow(long handle);
    private native void nativeOnObvovelInterstitialClose(long handle, int button);
    private native void nativeOnObvovelInterstitialButtonWithError(long handle, int button, int err);
    private native void nativeOnObvovelInterstitialReloaded(long handle);
    private native void nativeOnObvovelInterstitialRemoved(long handle, int reason);
    private native void nativeOnObvovelInterstitialImageBitmapReady(long handle, byte[] imageBytes, int rotation, int mediaLoop);

    private native void nativeOnObvovelInterstitialCustomShow(long handle);
    private native void nativeOnObvovelInterstitialCustomClose(long handle, int button);
    private native void nativeOnObvovelInterstitialCustomButtonWithError(long handle, int button, int err);
    private native void nativeOnObvovelInterstitialCustomReloaded(long handle);
    private native void nativeOnObvovelInterstitialCustomRemoved(long handle, int reason);

    /**
     * Set once by the constructor. Release zeroes it, and every callback checks it first.
     */
    private long nativeHandle;
    ObvovelInterstitial(long aNativeHandle) {
        nativeHandle = aNativeHandle;
    }

    public void Release() {
        nativeHandle = 0;
    }
}
