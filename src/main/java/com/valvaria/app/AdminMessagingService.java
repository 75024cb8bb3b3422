package com.valvaria.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push service that shows "rich" data-only FCM messages natively with
 * admin actions (reply box, call, open). All other messages are still
 * delegated to Capacitor's default handler.
 */
public class AdminMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        boolean rich = "1".equals(data.get("rich")) && message.getNotification() == null;
        if (rich) {
            // Rich messages are handled here without calling super.
            AdminNotifier.show(getApplicationContext(), data);
            return;
        }
        super.onMessageReceived(message);
    }
}
