/*
 * Feeds AdminMessagingService.onMessageReceived hand-built FCM messages and inspects what
 * Robolectric's notification shadow recorded. A data message flagged "rich" becomes a notification
 * on the "admin_alerts" channel. It is tagged by "tag", opens MainActivity on a route built from
 * view, kind and refId, and carries a dial action and a Reply action with remote input. A message
 * without the flag, or one that carries a system notification payload, is handed to the
 * PushNotifications plugin, and the service posts nothing.
 */
package com.valvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminMessagingServiceTest {

    private final MainActivity app = App.start(new Intent()).get();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AdminMessagingService service = Robolectric.setupService(AdminMessagingService.class);

    @Test
    public void richMessageShowsTheAdminNotification() {
        // POST_NOTIFICATIONS is granted before the message arrives, so the posting path runs with
        // the permission in place.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(new RemoteMessage.Builder("admin").setData(Map.of("rich", "1",
                "tag", "lead-7", "title", "Naya lead", "body", "Ravi, Pune", "view", "leads", "kind", "new",
                "refId", "7", "phone", "98765 43210", "chat", "919876543210")).build());

        // The notification is looked up by the message's "tag" value and id 0.
        Notification n = shadowOf(notifications).getNotification("lead-7", 0);
        assertEquals("admin_alerts", n.getChannelId());
        assertEquals("Admin alerts", notifications.getNotificationChannel("admin_alerts").getName());
        assertEquals("Naya lead", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ravi, Pune", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ic_stat_notify", app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        assertEquals("colorPrimary", app.getResources().getResourceEntryName(R.color.colorPrimary));
        assertEquals(app.getColor(R.color.colorPrimary), n.color);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The route joins view, kind and refId: leads, new and 7 give "#alert/leads/new/7".
        assertEquals("#alert/leads/new/7", tap.getStringExtra(MainActivity.EXTRA_ROUTE));
        Intent dial = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial number comes from the "chat" digits with "+" added, not from the spaced "phone"
        // value.
        assertEquals("tel:+919876543210", dial.getDataString());
        assertEquals("Reply", n.actions[1].title);
        // The remote input's key is the one the reply receiver reads the typed text from.
        assertEquals(AdminNotifier.KEY_REPLY, n.actions[1].getRemoteInputs()[0].getResultKey());
    }

    @Test
    public void otherMessagesGoToThePushPlugin() throws Exception {
        service.onMessageReceived(new RemoteMessage.Builder("admin").setData(Map.of("kind", "plain")).build());
        // The message arrived before any listener. Registering one makes that message's event the
        // page's last answer, with the message data nested under data.data.
        JSONObject event = App.call(app, "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        assertEquals("plain", event.getJSONObject("data").getJSONObject("data").getString("kind"));

        Bundle withNotification = new Bundle();
        withNotification.putString("rich", "1");
        // The "gcm.n.e" flag marks a message carrying a notification payload. Even with "rich"
        // set, such a message goes to the plugin.
        withNotification.putString("gcm.n.e", "1");
        withNotification.putString("gcm.n.title", "Shown by the system");
        service.onMessageReceived(new RemoteMessage(withNotification));
        // The plugin's event is posted to a looper, so the loopers must run before the answer is
        // read.
        App.idle();
        assertEquals("Shown by the system", App.answer(app).getJSONObject("data").getString("title"));
        // The system shows this kind of message itself, so the service must post none.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
