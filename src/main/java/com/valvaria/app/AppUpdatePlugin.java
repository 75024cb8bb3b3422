/*
 * Capacitor plugin that starts an APK update from a URL and resolves the call at once with a
 * status, leaving the rest to a completion broadcast. The plugin keeps the id of its latest
 * download and one receiver, registered on first use. That receiver ignores every completion but
 * the latest id and opens the installer only when the download succeeded. handleOnDestroy
 * unregisters the receiver.
 */
package com.valvaria.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Background APK updater.
 *
 * Downloads the APK to the app's own external storage and opens the
 * system installer via FileProvider.
 *
 * Sequence:
 *   1. canRequestPackageInstalls not granted? Open "Install unknown apps"
 *      for this app and report "needs-permission".
 *   2. Download the APK to getExternalFilesDir(DIRECTORY_DOWNLOADS)/dsa-update.apk.
 *   3. On successful finish, start ACTION_VIEW with a FileProvider content URI.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    private static final String APK_NAME = "dsa-update.apk";

    /**
     * -1 until the first enqueue; each call overwrites it, so only the most recent download
     * reaches the installer.
     */
    private long downloadId = -1;
    private BroadcastReceiver completeReceiver;

    @PluginMethod
    public void installApk(PluginCall call) {
        String urlStr = call.getString("url");
        if (urlStr == null || urlStr.isEmpty()) {
            call.reject("MISSING_URL");
            return;
        }
        Context ctx = getContext();

        // Step 1: ensure we can install unknown apps before pulling the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
            // Without this per-app permission on Android 8+, the settings page is opened and the
            // call resolves without downloading; the caller has to invoke installApk again after
            // granting.
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.getPackageName())
            );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            JSObject res = new JSObject();
            res.put("status", "needs-permission");
            call.resolve(res);
            return;
        }

        // Step 2: clear any old file then download to app-private external storage.
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (dir == null) {
            call.reject("NO_STORAGE");
            return;
        }
        File apk = new File(dir, APK_NAME);
        // The old file is removed so the new download takes the fixed name that openInstaller
        // later looks up.
        if (apk.exists() && !apk.delete()) {
            call.reject("CANNOT_REPLACE_OLD_APK");
            return;
        }

        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(urlStr));
        req.setTitle("DSA MITRA update");
        req.setDescription("Downloading new version");
        req.setMimeType("application/vnd.android.package-archive");
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Download into app-specific external storage.
        req.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, APK_NAME);
        // Registered before enqueue so a very fast completion is not missed.
        registerCompleteReceiver(ctx, dm);

        downloadId = dm.enqueue(req);
        JSObject res = new JSObject();
        res.put("status", "downloading");
        call.resolve(res);
    }

    /**
     * Listens for the download to finish and, if it succeeded, hands the
     * APK to the system installer.
     */
    private void registerCompleteReceiver(Context ctx, DownloadManager dm) {
        if (completeReceiver != null) return; // only if no one listening already
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completion broadcasts arrive for every download, including earlier ones from
                // this plugin, so only the current id passes.
                if (id != downloadId) return;
                try {
                    Cursor cur = dm.query(
                        new DownloadManager.Query().setFilterById(id)
                    );
                    boolean ok = false;
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            // The broadcast is also sent for failed downloads, so the status
                            // column decides whether to install.
                            int st = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            ok = st == DownloadManager.STATUS_SUCCESSFUL;
                        }
                        cur.close();
                    }
                    if (ok) openInstaller(context);
                } catch (RuntimeException ignored) {
                    // Failures are ignored; the user can tap Update again.
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The completion broadcast comes from the system download service, so the receiver is
        // registered as exported where Android 13+ accepts the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(completeReceiver, filter);
        }
    }

    private void openInstaller(Context ctx) {
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) return;
        File apk = new File(dir, APK_NAME);
        // The authority must match a FileProvider declared for this package whose paths cover the
        // external downloads folder.
        Uri contentUri = FileProvider.getUriForFile(
            ctx, ctx.getPackageName() + ".fileprovider", apk
        );
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK is needed because
        // ctx may not be an activity.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(install);
    }

    @Override
    protected void handleOnDestroy() {
        // Unregistering a receiver that is already removed throws, which is ignored; the field is
        // cleared either way.
        if (completeReceiver != null) {
            try {
                getContext().unregisterReceiver(completeReceiver);
            } catch (RuntimeException ignored) {}
            completeReceiver = null;
        }
        super.handleOnDestroy();
    }
}
