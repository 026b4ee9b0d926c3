/*
 * Robolectric test that drives LLAppsFlyerManager the way the game engine would. It starts
 * LLActivity from a link, grants consent, and calls init with a status callback and a
 * campaign-name callback. It then pumps the main looper until both callbacks answer or 20 seconds
 * pass. Afterwards it prints the consent properties and calls each remaining bridge method.
 * Nothing is asserted; results appear on stdout, where Log output is also redirected.
 */
package com.beldavel.LLAppsFlyerManager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.appsflyer.AppsFlyerProperties;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game engine: opens LLActivity from a link and calls each static method of the bridge.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Counts callback answers; the wait loop stops once it reaches two, one from each callback.
     */
    private int answers;

    @Test
    public void run() throws InterruptedException {
        // Routes Android Log output to stdout so SDK logging appears alongside the test's own
        // prints.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(LLActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.onelink.me/abc?pid=example&c=spring"))).setup();

        // Consent is set before init so that the device-tracking properties printed later reflect
        // it.
        LLAppsFlyerManager.LLAppsFlyerSetUserConsent(true);
        LLAppsFlyerManager.LLAppsFlyerInit("exampleDevKey", true, new ILLLibSetCallback() {
            @Override
            public void OnCallback(int status, String message) {
                System.out.println("init status " + status + ": " + message);
                answers++;
            }

            @Override
            public void OnCallback(String value) {
            }
        }, new ILLLibSetCallback() {
            @Override
            public void OnCallback(int status, String message) {
            }

            @Override
            public void OnCallback(String value) {
                System.out.println("campaign name: \"" + value + "\"");
                answers++;
            }
        });
        // Idles the main looper each pass so that posted work, including the callbacks, can run;
        // the 20000 ms deadline ends the wait if an answer never comes.
        for (long end = System.currentTimeMillis() + 20000; answers < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        AppsFlyerProperties properties = AppsFlyerProperties.getInstance();
        System.out.println("with consent: device tracking disabled " + properties.getBoolean(AppsFlyerProperties.DEVICE_TRACKING_DISABLED, false)
                + ", Android ID collected " + properties.getBoolean(AppsFlyerProperties.COLLECT_ANDROID_ID, false));
        LLAppsFlyerManager.LLAppsFlyerSetCustomerUserId("player-42");
        LLAppsFlyerManager.LLAppsFlyerLogRichEvent("level_complete", 2,
                new String[]{"level", "score"}, new String[]{"3", "1200"});
        LLAppsFlyerManager.LLAppsFlyerLogPurchase("publicKey", "signature", "{}", "0.99", "USD");
        LLAppsFlyerManager.LLAppsFlyerTrackCrossPromoClick("com.example.othergame", "spring",
                new String[]{"placement"}, new String[]{"menu"});
        LLAppsFlyerManager.LLApp("com.example.othergame", "spring");
        System.out.println("AppsFlyer user id: " + LLAppsFlyerManager.LLAppsFlyerGetUserID());
        System.out.println("campaign name: \"" + LLAppsFlyerManager.LLAppsFlyerGetCampaignName() + "\"");
        // Sleeps, then idles once more, so asynchronous work started by the last calls can finish
        // and log before the test ends.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
