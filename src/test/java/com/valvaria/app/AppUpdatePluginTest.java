/*
 * Walks AppUpdate.installApk through each of its stages. A missing url rejects with MISSING_URL.
 * Without install permission, it resolves "needs-permission" and opens the unknown-sources
 * settings for this package. With the permission, it queues a DownloadManager request for
 * Download/dsa-update.apk and resolves "downloading". The completion broadcast for that download
 * then starts the package installer on a FileProvider content URI, with a read grant.
 */
package com.valvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {

    private static final String APK = "{\"url\":\"http://127.0.0.1:9/app.apk\"}";

    @Test
    public void installApkAsksLeaveThenDownloadsAndOpensTheInstaller() throws Exception {
        MainActivity app = App.start(new Intent()).get();
        assertEquals("MISSING_URL", App.call(app, "AppUpdate", "installApk", "{}").getJSONObject("error").getString("message"));

        assertEquals("needs-permission", App.call(app, "AppUpdate", "installApk", APK).getJSONObject("data").getString("status"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen targets this app's own package.
        assertEquals("package:com.valvaria.app", settings.getDataString());

        // Simulates the user allowing installs from this app, so the next call proceeds to the
        // download.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("downloading", App.call(app, "AppUpdate", "installApk", APK).getJSONObject("data").getString("status"));
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Request 0 is the first download queued, matching the id 0 in the completion broadcast
        // below.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse("http://127.0.0.1:9/app.apk"), request.getUri());
        assertTrue(request.getDestination().getPath().endsWith("/Download/dsa-update.apk"));

        // The status is set before the broadcast, as the manager would report it once the file is
        // complete.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Runs the broadcast handling so the installer intent gets started.
        App.idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the app's file provider plus a read grant, not a
        // raw file path.
        assertEquals("content://com.valvaria.app.fileprovider/downloads/dsa-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
