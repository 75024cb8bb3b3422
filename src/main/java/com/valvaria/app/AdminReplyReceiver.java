/*
 * Takes the text typed into a notification's Reply action and sends it on a background thread,
 * keeping the broadcast alive with goAsync until finish. When replyPath is set, the text goes to
 * the CRM with the stored bearer token. Otherwise the chat id is sent through the admin
 * conversation endpoint with the stored secret and user, followed by a mark-read call. The HTTP
 * status, or a failure, is mapped to a short message that AdminNotifier.showStatus puts in place
 * of the original notification under the same tag.
 */
package com.valvaria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Handles the inline "Reply" action typed straight in the notification:
 * chat replies go through the admin API with the stored admin secret, CRM
 * replies through the stored CRM token. Shows a confirmation (or a failure
 * hint) in place. */
public class AdminReplyReceiver extends BroadcastReceiver {

    private static final String TAG = "AdminReply";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = results == null
                ? null : results.getCharSequence(AdminNotifier.KEY_REPLY);
        final String body = text == null ? "" : text.toString().trim();
        final String chat = str(intent, AdminNotifier.EXTRA_CHAT);
        final String replyPath = str(intent, AdminNotifier.EXTRA_REPLY_PATH);
        final String replyLead = str(intent, AdminNotifier.EXTRA_REPLY_LEAD);
        final String tag = str(intent, AdminNotifier.EXTRA_TAG);
        final String route = str(intent, AdminNotifier.EXTRA_ROUTE);
        final String channel = str(intent, AdminNotifier.EXTRA_CHANNEL);
        final String title = str(intent, "title");

        final Context app = context.getApplicationContext();
        // Nothing is sent and no status is shown for empty text, a missing tag, or when neither
        // target is set; the original notification stays as it was.
        if (body.isEmpty() || tag.isEmpty() || (chat.isEmpty() && replyPath.isEmpty())) {
            return;
        }

        // Network calls are not allowed on the main thread, so the work runs on a new thread;
        // result.finish at the end releases the broadcast.
        final PendingResult result = goAsync();
        new Thread(() -> {
            String status;
            try {
                SharedPreferences p = AdminBridgePlugin.prefs(app);
                int code;
                if (!replyPath.isEmpty()) {
                    String base = p.getString("crmBase", "");
                    String token = p.getString("crmToken", "");
                    if (base.isEmpty() || token.isEmpty()) {
                        // -1 marks missing credentials and is reported like a 401.
                        code = -1;
                    } else {
                        JSONObject json = new JSONObject().put("body", body);
                        if (!replyLead.isEmpty()) json.put("leadId", replyLead);
                        // The stored base has no trailing slash, so replyPath is appended directly
                        // and needs its own leading "/".
                        code = post(base + replyPath, json.toString(),
                                "Authorization", "Bearer " + token, null);
                    }
                } else {
                    String base = p.getString("base", "");
                    String secret = p.getString("secret", "");
                    String user = p.getString("user", "");
                    if (base.isEmpty() || secret.isEmpty()) {
                        code = -1;
                    } else {
                        // The chat id is URL-encoded so it forms a single path segment.
                        String url = base + "/public/admin/wabot/conversations/"
                                + URLEncoder.encode(chat, "UTF-8");
                        code = post(url + "/send",
                                new JSONObject().put("body", body).toString(),
                                "x-admin-secret", secret, user);
                        if (code >= 200 && code < 300) {
                            // Mark the conversation read after a successful send;
                            // the reply stands even if this fails.
                            try {
                                post(url + "/read", "{}", "x-admin-secret", secret, user);
                            } catch (Exception ignored) {}
                        }
                    }
                }
                // Any 2xx counts as sent, and the status echoes the body. -1 and 401 share one
                // message, 409 has its own, and other codes such as 500 are shown with their
                // number.
                if (code >= 200 && code < 300) {
                    status = "\u2713 Reply bheja: " + body;
                } else if (code == -1 || code == 401) {
                    status = "Reply nahi gaya \u2014 app khol ke login karo";
                } else if (code == 409) {
                    status = "Reply nahi gaya \u2014 sends paused hain (app me dekho)";
                } else {
                    status = "Reply nahi gaya (" + code + ") \u2014 app khol ke bhejo";
                }
            } catch (Exception e) {
                Log.w(TAG, "reply failed", e);
                status = "Reply nahi gaya \u2014 internet check karo";
            }
            // An empty title falls back to a fixed one.
            AdminNotifier.showStatus(app, channel, tag, route,
                    title.isEmpty() ? "WhatsApp" : title, status);
            result.finish();
        }).start();
    }

    private static String str(Intent i, String k) {
        String v = i.getStringExtra(k);
        return v == null ? "" : v;
    }

    /**
     * Returns the HTTP status: 4xx and 5xx responses come back as codes, while connection failures
     * and the 10 s connect or 15 s read timeouts throw.
     */
    private static int post(String url, String json, String authHeader,
                            String authValue, String adminUser) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("content-type", "application/json");
            c.setRequestProperty(authHeader, authValue);
            // The admin user header is sent only when non-empty; CRM calls pass null.
            if (adminUser != null && !adminUser.isEmpty()) {
                c.setRequestProperty("x-admin-user", adminUser);
            }
            try (OutputStream os = c.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
