package com.alvolio.flsmobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the host's part under Robolectric: starts MainActivity as Android would and talks to the
 * app's plugins as the page's cordova.js does, through the web view's prompt bridge.
 */
public class AppHost {

    private static final long TIMEOUT_MILLIS = 10000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private final String bridgeSecret;
    private int callbackId = 0;

    /** The launcher intent, as Android starts the app. */
    public static Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    /** Starts MainActivity with external storage mounted and lets its start run on. */
    public AppHost(Intent intent) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // notifications were allowed on an earlier start, so this start asks for no permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        // the page enables the bridge as it loads; messages for the page are kept from then on
        bridgeSecret = prompt("", "gap_init:0");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the web view has loaded a URL that contains part. */
    public String awaitLoadedUrl(String part) {
        return await(() -> {
            String url = shadowOf(webView).getLastLoadedUrl();
            return url != null && url.contains(part) ? url : null;
        });
    }

    public interface Probe<T> {
        T value() throws Exception;
    }

    /** Idles the main looper until probe answers non-null, at most ten seconds. */
    public static <T> T await(Probe<T> probe) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        try {
            while (true) {
                idle();
                T value = probe.value();
                if (value != null || System.currentTimeMillis() > end) {
                    return value;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for a showing dialog with text in its title or message; the app's own start may show
     * its progress dialog after it.
     */
    public static AlertDialog awaitDialog(String text) {
        return await(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown instanceof AlertDialog && shown.isShowing() && (shadowOf((AlertDialog) shown).getTitle()
                        + "\n" + shadowOf((AlertDialog) shown).getMessage()).contains(text)) {
                    return (AlertDialog) shown;
                }
            }
            return null;
        });
    }

    /**
     * Answers the activity's last permission request as Android's dialog does; no results is a
     * cancelled request.
     */
    public void answerPermissionRequest(int... grantResults) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, grantResults.length == 0 ? new String[0] : request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, data),
                ReflectionHelpers.ClassParameter.from(String.class, "permission dialog"));
    }

    private String prompt(String message, String defaultValue) {
        String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///", message, defaultValue, result);
        return answer[0];
    }

    /**
     * Calls a plugin as cordova.js does; returns what the app answered at once.
     */
    public String exec(String service, String action, String jsonArgs) {
        String call = new JSONArray().put(Integer.parseInt(bridgeSecret)).put(service).put(action)
                .put(service + (++callbackId)).toString();
        return prompt(jsonArgs, "gap:" + call);
    }

    /** What the app has queued for the page since: plugin results and JavaScript. */
    public String poll() {
        idle();
        return prompt("", "gap_poll:" + bridgeSecret);
    }

    /** Polls the page's messages until one contains part; returns all that came. */
    public String awaitMessage(String part) {
        StringBuilder messages = new StringBuilder();
        await(() -> {
            messages.append(poll());
            return messages.indexOf(part) >= 0 ? "" : null;
        });
        return messages.toString();
    }
}
