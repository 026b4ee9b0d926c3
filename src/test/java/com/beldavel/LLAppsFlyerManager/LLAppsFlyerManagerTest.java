/*
 * Robolectric tests checking that each bridge call of LLAppsFlyerManager reaches the AppsFlyer
 * SDK. The effects are observed through AppsFlyerProperties, Android log messages and the URLs the
 * SDK tries to open. A static URL handler factory records every http or https address and then
 * fails the connection, so no test needs a network. Each test calls init, which opens LLActivity
 * from a link and initialises with recorder callbacks that append to a shared list. Await then
 * pumps the main looper until a condition holds or ten seconds pass.
 */
package com.beldavel.LLAppsFlyerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The manager's flags are static and one sandbox serves every test here, so the once-only
 * callbacks of all inits land in one list, whichever test calls init first.
 */
@RunWith(RobolectricTestRunner.class)
public class LLAppsFlyerManagerTest {
    /**
     * Thread-safe list of entries shaped like "cb 3 message on thread" or "cb1 'value' on thread",
     * shared by every test.
     */
    private static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Every http or https URL the SDK tried to open, in order.
     */
    private static final List<String> urls = new CopyOnWriteArrayList<>();

    static {
        // Records each address that the SDK calls; none is reached from here.
        URL.setURLStreamHandlerFactory(protocol -> protocol.startsWith("http") ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                urls.add(url.toString());
                // Records the address first, then fails every request as if offline; other
                // protocols get null from the factory and fall back to the default handler.
                throw new IOException("offline");
            }
        } : null);
    }

    /**
     * Tags each call with the given name and the running thread's name, so tests can check which
     * callback fired and on which thread.
     */
    private static ILLLibSetCallback recorder(String name) {
        return new ILLLibSetCallback() {
            @Override
            public void OnCallback(int status, String message) {
                calls.add(name + " " + status + " " + message + " on " + Thread.currentThread().getName());
            }

            @Override
            public void OnCallback(String value) {
                calls.add(name + " '" + value + "' on " + Thread.currentThread().getName());
            }
        };
    }

    /** Opens LLActivity from a link and inits; the first init in this sandbox waits for both callbacks. */
    private static void init() throws InterruptedException {
        // A fresh LLActivity is built on each call, so getSelfInstance points at the newest one.
        Robolectric.buildActivity(LLActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.onelink.me/x?pid=mail&c=spring"))).setup();
        LLAppsFlyerManager.LLAppsFlyerInit("devKey", true, recorder("cb"), recorder("cb1"));
        // Only the first init in the sandbox adds two entries; later inits find the condition
        // already true and return after one idle.
        await(() -> calls.size() >= 2);
    }

    /**
     * Messages of all captured log entries containing part, in log order.
     */
    private static List<String> logs(String part) {
        return ShadowLog.getLogs().stream().map(log -> log.msg).filter(msg -> msg.contains(part)).collect(Collectors.toList());
    }

    private static List<String> calls(String name) {
        return calls.stream().filter(call -> call.startsWith(name + " ")).collect(Collectors.toList());
    }

    /**
     * Matches by prefix, so any parameters the SDK appends after the expected ones don't matter.
     */
    private static boolean called(String prefix) {
        return urls.stream().anyMatch(url -> url.startsWith(prefix));
    }

    /**
     * Polls every 20 ms and idles the main looper before each check; after 10000 ms it returns
     * silently, so callers must assert afterwards to detect a timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
    }

    @Test
    public void consentTakesEffectAtTheNextInit() throws InterruptedException {
        AppsFlyerProperties properties = AppsFlyerProperties.getInstance();
        LLAppsFlyerManager.LLAppsFlyerSetUserConsent(false);
        init();
        assertTrue(properties.getBoolean(AppsFlyerProperties.DEVICE_TRACKING_DISABLED, false));
        assertFalse(properties.getBoolean(AppsFlyerProperties.COLLECT_ANDROID_ID, true));

        LLAppsFlyerManager.LLAppsFlyerSetUserConsent(true);
        // Setting consent alone leaves the property as it was; only the following init applies it.
        assertTrue(properties.getBoolean(AppsFlyerProperties.DEVICE_TRACKING_DISABLED, false));
        init();
        assertFalse(properties.getBoolean(AppsFlyerProperties.DEVICE_TRACKING_DISABLED, true));
        assertTrue(properties.getBoolean(AppsFlyerProperties.COLLECT_ANDROID_ID, false));
    }

    @Test
    public void initSendsOneStatusAndOneCampaignNameOnTheCallingThread() throws InterruptedException {
        init();
        // The second init checks that neither callback is delivered again.
        init();
        // Recorder entries end with the thread name, so matching this suffix shows delivery on the
        // test thread.
        String thread = " on " + Thread.currentThread().getName();
        // Off AppsFlyer's servers the SDK answers with its error, code 40, which is sent as Warning (3).
        assertEquals(1, calls("cb").size());
        assertTrue(calls.toString(), calls("cb").get(0).matches("cb 3 java\\.lang\\.NullPointerException: .+" + thread));
        // The app-open attribution of the link comes first and delivers an empty campaign name.
        assertEquals(List.of("cb1 ''" + thread), calls("cb1"));
        // The getter returns the same empty name that the callback delivered.
        assertEquals("", LLAppsFlyerManager.LLAppsFlyerGetCampaignName());
    }

    @Test
    public void richEventReachesTheSdk() throws InterruptedException {
        init();
        LLAppsFlyerManager.LLAppsFlyerLogRichEvent("level_complete", 2, new String[]{"level", "score"}, new String[]{"3", "1200"});
        await(() -> !logs("sendTrackingWithEvent: level_complete").isEmpty());
        // Waits for the SDK's log line, then requires it to appear exactly once.
        assertEquals(1, logs("sendTrackingWithEvent: level_complete").size());
    }

    @Test
    public void purchaseReachesTheSdkWithPriceAndCurrency() throws InterruptedException {
        init();
        LLAppsFlyerManager.LLAppsFlyerLogPurchase("pk", "sig", "{}", "0.99", "USD");
        await(() -> !logs("\"eventName\":\"af_purchase\"").isEmpty());
        String event = logs("\"eventName\":\"af_purchase\"").get(0);
        assertTrue(event, event.contains("\"price\":\"0.99\"") && event.contains("\"currency\":\"USD\""));
    }

    @Test
    public void crossPromotionClickAndImpressionReachTheSdk() throws InterruptedException {
        init();
        LLAppsFlyerManager.LLAppsFlyerTrackCrossPromoClick("com.other.game", "spring", new String[]{"place"}, new String[]{"menu"});
        LLAppsFlyerManager.LLApp("com.other.game", "autumn");
        // Expected URL prefixes: the custom parameters follow pid and c, and each prefix ends with
        // an ampersand.
        String click = "https://app.appsflyer.com/com.other.game?pid=af_cross_promotion&c=spring&place=menu&";
        String impression = "https://impression.appsflyer.com/com.other.game?pid=af_cross_promotion&c=autumn&";
        // Besides both recorded requests, the condition also needs the af_cross_promotion event in
        // the log.
        BooleanSupplier tracked = () -> called(click) && called(impression) && !logs("sendTrackingWithEvent: af_cross_promotion").isEmpty();
        await(tracked);
        // Using urls as the message shows every recorded address if the wait timed out.
        assertTrue(urls.toString(), tracked.getAsBoolean());
    }

    @Test
    public void userIdsReachTheSdk() throws InterruptedException {
        init();
        // The SDK's own id is expected as two digit groups joined by a hyphen.
        assertTrue(LLAppsFlyerManager.LLAppsFlyerGetUserID().matches("\\d+-\\d+"));
        LLAppsFlyerManager.LLAppsFlyerSetCustomerUserId("player-42");
        // The customer id is expected under the APP_USER_ID property.
        assertEquals("player-42", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
    }
}
