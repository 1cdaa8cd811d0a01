package com.alvolio.flsmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TreeMap;

/**
 * Starts the app under Robolectric, its host here (not part of the default test run):
 * mvn -q test -Dtest=Launcher [-Ddata=URI] [-Dextras=KEY=VALUE,...] [-Dinstalled=PACKAGE,...]
 *     [-Dplugin=SERVICE -Daction=ACTION -Dargs=JSON]
 * Prints the URL the web view loads, the stored AppSettings and what the app sends back to the
 * page for the plugin call; installed names other apps on the device. A dialog on the way is printed and answered with its OK button.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        Intent intent = AppHost.launchIntent();
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        }
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }

        for (String installed : System.getProperty("installed", "").split(",")) {
            if (!installed.isEmpty()) {
                PackageInfo app = new PackageInfo();
                app.packageName = installed;
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
            }
        }

        AppHost host = new AppHost(intent);
        String url = AppHost.await(() -> {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            String loaded = shadowOf(host.webView).getLastLoadedUrl();
            return loaded != null && loaded.contains("index.html") ? loaded : null;
        });
        System.out.println("loaded: " + url);
        System.out.println("settings: " + new TreeMap<>(host.activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getAll()));

        String plugin = System.getProperty("plugin", "");
        if (!plugin.isEmpty()) {
            String answer = host.exec(plugin, System.getProperty("action", ""), System.getProperty("args", "[]"));
            System.out.println("answer: " + (answer.contains(plugin + "1") ? answer : answer + host.awaitMessage(plugin + "1")));
        }
    }
}
