/*
 * Forwards both callback overloads to a wrapped callback by posting them to a Handler bound to the
 * looper of whichever thread called setCallback. Results therefore run on that thread rather than
 * on the thread that invoked OnCallback.
 */
package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;

/**
 * Passes each call on to the engine's callback, on the thread that handed that callback in.
 */
public class BeldaVelCallbackProxy implements ILLLibSetCallback {
    public enum HandlerMode {
        SaveThread
    }

    private ILLLibSetCallback callback;
    private Handler handler;

    /**
     * Must run on a thread that has a looper, because the handler is built from Looper.myLooper().
     */
    public void setCallback(ILLLibSetCallback cb, HandlerMode mode) {
        callback = cb;
        handler = new Handler(Looper.myLooper());
    }

    /**
     * Calling either overload before setCallback fails, since handler and callback are still null.
     */
    @Override
    public void OnCallback(int status, String message) {
        handler.post(() -> callback.OnCallback(status, message));
    }

    @Override
    public void OnCallback(String value) {
        handler.post(() -> callback.OnCallback(value));
    }
}
