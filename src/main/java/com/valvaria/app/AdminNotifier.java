/*
 * Turns the string map of a push message into a notification. show picks the channel, creating it
 * on demand, and derives a tag that both identifies the notification and, through its hash, serves
 * as the request code of its pending intents. It then adds a tap intent that opens MainActivity on
 * an in-app route, a Call action when a phone is given, and an inline Reply action that broadcasts
 * to AdminReplyReceiver. That receiver later calls showStatus with the same tag and channel, which
 * replaces the notification in place. Missing map keys read as empty strings through v.
 */
package com.valvaria.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Builds the admin notification: an informative body plus an inline reply
 * box (when there's a chat or reply path), a direct Call action (when a
 * phone is given), and tap-to-open on an in-app route.
 */
final class AdminNotifier {

    static final String CHANNEL_ID = "admin_alerts";
    static final String CRM_CHANNEL_ID = "crm_alerts";

    /**
     * Extra names written into the reply intent here and read back by AdminReplyReceiver, so both
     * sides must use these constants.
     */
    static final String EXTRA_CHAT = "chat";
    static final String EXTRA_REPLY_PATH = "replyPath";
    static final String EXTRA_REPLY_LEAD = "replyLeadId";
    static final String EXTRA_ROUTE = "route";
    static final String EXTRA_CHANNEL = "channel";
    static final String EXTRA_TAG = "tag";
    static final String KEY_REPLY = "reply_text";

    private AdminNotifier() {}

    static void ensureChannel(Context ctx, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // An existing channel is left untouched, so changes to its name, description or importance
        // here do not reach channels already created on a device.
        if (nm.getNotificationChannel(channelId) != null) return;
        // Any id other than the CRM one, including an arbitrary channel id from the payload, gets
        // the admin name and description.
        boolean crm = CRM_CHANNEL_ID.equals(channelId);
        NotificationChannel ch = new NotificationChannel(
                channelId,
                crm ? "CRM alerts" : "Admin alerts",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(crm
                ? "Naye leads, follow-up reminders, WhatsApp aur team updates"
                : "Nayi signup, lead, payment, ticket, callback, WhatsApp, task, follow-up");
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    static void show(Context ctx, Map<String, String> d) {
        String channelId = v(d, "channel").isEmpty() ? CHANNEL_ID : v(d, "channel");
        ensureChannel(ctx, channelId);

        String title = v(d, "title");
        String body = v(d, "body");
        // With no tag the id is used; for example, id 42 gives "n-42". A message with neither ends
        // up with "n-", so all such messages replace one another.
        String tag = v(d, "tag").isEmpty() ? ("n-" + v(d, "id")) : v(d, "tag");
        // The tag's hash is the request code for the open and reply intents and, plus one, for the
        // call intent. Each tag therefore keeps its own pending intents, while FLAG_UPDATE_CURRENT
        // refreshes the extras when a tag repeats.
        int reqBase = tag.hashCode();

        // Without an explicit route, one is built from view, kind and refId, each URI-encoded; for
        // example, view "leads", kind missing and refId "7" give "#alert/leads//7".
        String route = v(d, "route").isEmpty()
                ? ("#alert/" + enc(v(d, "view"))
                    + "/" + enc(v(d, "kind"))
                    + "/" + enc(v(d, "refId")))
                : v(d, "route");

        NotificationCompat.Builder b = base(ctx, channelId, title, body)
                .setContentIntent(openIntent(ctx, route, reqBase));

        String phone = v(d, "phone");
        if (!phone.isEmpty()) {
            b.addAction(new NotificationCompat.Action.Builder(
                    0, "\uD83D\uDCDE Call", callIntent(ctx, phone, reqBase)).build());
        }

        String chat = v(d, "chat");
        String replyPath = v(d, "replyPath");
        // The Reply action appears when either target is present; the receiver sends to replyPath
        // when it is set and otherwise to the chat.
        if (!chat.isEmpty() || !replyPath.isEmpty()) {
            RemoteInput input = new RemoteInput.Builder(KEY_REPLY)
                    .setLabel("Reply likho\u2026").build();
            Intent ri = new Intent(ctx, AdminReplyReceiver.class)
                    .putExtra(EXTRA_CHAT, chat)
                    .putExtra(EXTRA_REPLY_PATH, replyPath)
                    .putExtra(EXTRA_REPLY_LEAD, v(d, "replyLeadId"))
                    .putExtra(EXTRA_TAG, tag)
                    .putExtra(EXTRA_ROUTE, route)
                    .putExtra(EXTRA_CHANNEL, channelId)
                    .putExtra("title", title);
            // From Android 12 the reply intent must be mutable so the system can add the typed
            // text to it; the open and call intents stay immutable.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                       ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, reqBase, ri, flags);
            b.addAction(new NotificationCompat.Action.Builder(
                    0, "Reply", pi).addRemoteInput(input)
                    .setAllowGeneratedReplies(false).build());
        }

        post(ctx, tag, b);
    }

    /** Posts the notification only when notifications are permitted;
     * a revoked permission makes it fall silent instead of crashing. */
    private static void post(Context ctx, String tag, NotificationCompat.Builder b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx,
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Identity is the tag with id 0, so a later post with the same tag, such as from
            // showStatus, replaces this notification.
            NotificationManagerCompat.from(ctx).notify(tag, 0, b.build());
        } catch (SecurityException ignored) {}
    }

    /** Replaces a notification in place with a short status line (used by
     * the inline-reply receiver). Auto-clears after 15 seconds. */
    static void showStatus(Context ctx, String channelId, String tag,
                           String route, String title, String body) {
        String ch = (channelId == null || channelId.isEmpty())
                ? CHANNEL_ID : channelId;
        ensureChannel(ctx, ch);
        // Only-alert-once keeps the replacement from sounding again, and hashing the tag reuses
        // the request code of the original open intent.
        NotificationCompat.Builder b = base(ctx, ch, title, body)
                .setOnlyAlertOnce(true)
                .setContentIntent(openIntent(ctx, route == null ? "" : route,
                        tag.hashCode()));
        b.setTimeoutAfter(15000);
        post(ctx, tag, b);
    }

    private static NotificationCompat.Builder base(Context ctx, String channelId,
                                                   String title, String body) {
        return new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(ContextCompat.getColor(ctx, R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true);
    }

    private static PendingIntent openIntent(Context ctx, String route, int reqBase) {
        // SINGLE_TOP delivers the tap to a running MainActivity through onNewIntent, where the
        // route extra is read.
        Intent it = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (route != null && !route.isEmpty()) it.putExtra(MainActivity.EXTRA_ROUTE, route);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, reqBase, it, flags);
    }

    private static PendingIntent callIntent(Context ctx, String phone, int reqBase) {
        boolean hasPerm = ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        // Without the CALL_PHONE permission, the dialer only opens with the number filled in
        // instead of placing the call.
        Intent it = new Intent(hasPerm ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                Uri.parse("tel:" + dialable(phone)))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, reqBase + 1, it, flags);
    }

    /** India-friendly normalisation so ACTION_CALL can actually dial. */
    static String dialable(String raw) {
        // Everything but digits and "+" is removed first, then the rules look at the digits alone.
        // "98765 43210" becomes "+919876543210", and "09876543210" drops the 0 and gets the same
        // result. Numbers of any other shape are returned with only their digits and plus signs.
        String s = raw.replaceAll("[^0-9+]", "");
        String digits = s.replaceAll("[^0-9]", "");
        if (digits.length() == 10) return "+91" + digits;
        if (digits.length() == 12 && digits.startsWith("91")) return "+" + digits;
        if (digits.length() == 11 && digits.startsWith("0")) return "+91" + digits.substring(1);
        return s;
    }

    private static String enc(String s) { return Uri.encode(s == null ? "" : s); }
    private static String v(Map<String, String> d, String k) {
        String x = d.get(k); return x == null ? "" : x;
    }
}
