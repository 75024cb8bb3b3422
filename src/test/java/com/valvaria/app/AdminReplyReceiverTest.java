/*
 * Runs notification replies end to end against a local HttpServer. A rich message posts a
 * notification tagged "wa-1". The test fills that notification's Reply input and hands the
 * broadcast straight to the receiver the manifest names. It then waits on the receiver's
 * PendingResult and reads the text the receiver put back on the notification. The server logs each
 * request's path, auth headers and body, and answers with the status held in code. This lets the
 * tests check both what was sent and the status line shown for each outcome.
 */
package com.valvaria.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AdminReplyReceiverTest {

    /**
     * The chat path for the "chat" value the tests use; chat replies post to its /send and then
     * its /read.
     */
    private static final String CHAT = "/public/admin/wabot/conversations/919876543210";

    private final MainActivity app = App.start(new Intent()).get();
    /**
     * The server's handler thread appends while the test thread reads, hence a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * volatile so the handler thread sees each status the test sets between replies.
     */
    private volatile int code = 200;
    private final HttpServer server;
    private final String base;

    public AdminReplyReceiverTest() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each record holds the path, x-admin-secret, x-admin-user, Authorization and body,
            // separated by spaces; a missing header prints as "null".
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("x-admin-secret")
                    + " " + exchange.getRequestHeaders().getFirst("x-admin-user")
                    + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void chatReplyIsSentAndMarkedRead() throws Exception {
        // A trailing slash on the base must not double up in the request paths.
        App.call(app, "AdminBridge", "setAuth", "{\"base\":\"" + base + "/\",\"secret\":\"s3\",\"user\":\"asha\"}");
        assertEquals("\u2713 Reply bheja: Theek hai", reply("chat", "919876543210", "Theek hai"));
        // Exactly two requests, in order: the send carrying the typed body, then the read with an
        // empty JSON object.
        assertEquals(List.of(CHAT + "/send s3 asha null {\"body\":\"Theek hai\"}", CHAT + "/read s3 asha null {}"), requests);
    }

    @Test
    public void crmReplyIsSentWithTheLead() throws Exception {
        // CRM sign-in uses its own base and token, separate from the admin secret.
        App.call(app, "AdminBridge", "setCrmAuth", "{\"base\":\"" + base + "/crm\",\"token\":\"tok\"}");
        assertEquals("\u2713 Reply bheja: Call karta hoon", reply("replyPath", "/api/leads/7/notes", "Call karta hoon"));
        // A CRM reply goes to the CRM base plus replyPath with a Bearer token and no admin
        // headers. replyLeadId is added to the body as leadId.
        assertEquals(List.of("/crm/api/leads/7/notes null null Bearer tok {\"body\":\"Call karta hoon\",\"leadId\":\"7\"}"), requests);
    }

    @Test
    public void failedRepliesSayWhy() throws Exception {
        // Both the signed-out state and a 401 answer lead to the same sign-in line.
        String signIn = "Reply nahi gaya \u2014 app khol ke login karo";
        assertEquals(signIn, reply("chat", "919876543210", "Ok"));
        App.call(app, "AdminBridge", "setAuth", "{\"base\":\"" + base + "\",\"secret\":\"s3\"}");
        code = 401;
        assertEquals(signIn, reply("chat", "919876543210", "Ok"));
        code = 409;
        // A whitespace-only reply is sent while 409 is set; its outcome is not awaited here.
        send(notification("chat", "919876543210"), "  ");
        assertEquals("Reply nahi gaya \u2014 sends paused hain (app me dekho)", reply("chat", "919876543210", "Ok"));
        code = 500;
        assertEquals("Reply nahi gaya (500) \u2014 app khol ke bhejo", reply("chat", "919876543210", "Ok"));
        // Three requests means only the 401, 409 and 500 replies reached the server; the
        // signed-out and blank replies sent none.
        assertEquals(3, requests.size());
        server.stop(0);
        // With the server stopped the connection fails, which gives the network line instead of a
        // status code.
        assertEquals("Reply nahi gaya \u2014 internet check karo", reply("chat", "919876543210", "Ok"));
    }

    /** Shows a rich notification with a Reply box, replies in it and returns the status line it turns into. */
    private String reply(String target, String value, String text) throws Exception {
        // The wait covers the receiver's background work, for up to 20 seconds. The idle
        // afterwards lets the updated notification land before its text is read.
        BroadcastReceiver.PendingResult result = send(notification(target, value), text);
        ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().get(20, TimeUnit.SECONDS);
        App.idle();
        return shown().extras.getString(Notification.EXTRA_TEXT);
    }

    private Notification notification(String target, String value) {
        // target names the reply route, "chat" or "replyPath", and value is its address;
        // replyLeadId rides along for the CRM body.
        Map<String, String> data = new HashMap<>(Map.of("rich", "1", "tag", "wa-1", "title", "Ravi",
                "body", "Ravi: kab aaoge?", target, value, "replyLeadId", "7"));
        // Each notification is posted under tag "wa-1" and replaces the last, so shown() always
        // finds the newest one.
        Robolectric.setupService(AdminMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("admin").setData(data).build());
        return shown();
    }

    /** Sends the Reply action's own PendingIntent with the typed text. Robolectric routes broadcasts
     * by action only, so the sent intent goes, as on Android, to the receiver the manifest names for it. */
    private BroadcastReceiver.PendingResult send(Notification shown, String text) throws Exception {
        // Reply is the notification's last action.
        Notification.Action action = shown.actions[shown.actions.length - 1];
        Bundle typed = new Bundle();
        typed.putCharSequence(AdminNotifier.KEY_REPLY, text);
        Intent fillIn = new Intent();
        // Places the typed text in the fill-in intent the way the system does, so the receiver can
        // read it back with RemoteInput.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, typed);
        action.actionIntent.send(app, 0, fillIn);
        // The newest broadcast is the one the PendingIntent just sent.
        List<Intent> sent = shadowOf(app.getApplication()).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        String receiver = app.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0).activityInfo.name;
        BroadcastReceiver target = (BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance();
        // The hand-made PendingResult lets the receiver finish asynchronously, and finishing it
        // completes the future that reply waits on.
        BroadcastReceiver.PendingResult result = ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class,
                "create", ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, false));
        target.setPendingResult(result);
        target.onReceive(app, broadcast);
        return result;
    }

    private Notification shown() {
        // Notifications are posted with id 0 under the shared tag.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("wa-1", 0);
    }
}
