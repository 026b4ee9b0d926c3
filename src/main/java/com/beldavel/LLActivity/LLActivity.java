/*
 * Activity that stores itself in a static field when created, so static bridge code can reach the
 * most recently created instance.
 */
package com.beldavel.LLActivity;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's activity. The bridges reach it through getSelfInstance.
 */
public class LLActivity extends Activity {
    private static LLActivity selfInstance;

    /**
     * Returns null until some instance has run onCreate.
     */
    public static LLActivity getSelfInstance() {
        return selfInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfInstance = this;
    }
}
