/*
 * Drives the AdminBridge plugin through the bridge and checks its SharedPreferences directly.
 * setAuth and setCrmAuth must reject incomplete input without writing anything. They store base
 * URLs with trailing slashes removed, along with their credentials. info reports whether the admin
 * sign-in is present, and clearAuth and clearCrmAuth remove every key they own.
 */
package com.valvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminBridgePluginTest {

    /**
     * JUnit builds a new instance for each test, so each test starts its own activity and reads
     * the plugin's preferences from it.
     */
    private final MainActivity app = App.start(new Intent()).get();
    private final SharedPreferences prefs = AdminBridgePlugin.prefs(app);

    @Test
    public void adminSignInIsStoredReportedAndCleared() throws Exception {
        // Missing secret: the call is rejected and no key is written.
        JSONObject rejected = App.call(app, "AdminBridge", "setAuth", "{\"base\":\"http://127.0.0.1:9\"}");
        assertEquals("base and secret are required", rejected.getJSONObject("error").getString("message"));
        assertFalse(prefs.contains("base"));

        // A base ending in "/api//" is stored ending in "/api", so every trailing slash is
        // stripped, not just one.
        App.call(app, "AdminBridge", "setAuth", "{\"base\":\"http://127.0.0.1:9/api//\",\"secret\":\"s3\",\"user\":\"asha\"}");
        assertEquals("http://127.0.0.1:9/api", prefs.getString("base", null));
        assertEquals("s3", prefs.getString("secret", null));
        assertEquals("asha", prefs.getString("user", null));
        JSONObject info = App.call(app, "AdminBridge", "info", "{}").getJSONObject("data");
        assertTrue(info.getBoolean("actions"));
        // signedIn turns true once base and secret are stored.
        assertTrue(info.getBoolean("signedIn"));

        App.call(app, "AdminBridge", "clearAuth", "{}");
        // All three admin keys go together; none may linger after clearAuth.
        assertFalse(prefs.contains("base") || prefs.contains("secret") || prefs.contains("user"));
        assertFalse(App.call(app, "AdminBridge", "info", "{}").getJSONObject("data").getBoolean("signedIn"));
    }

    @Test
    public void crmSignInIsStoredAndCleared() throws Exception {
        // A token alone is rejected, and nothing reaches the prefs.
        JSONObject rejected = App.call(app, "AdminBridge", "setCrmAuth", "{\"token\":\"t\"}");
        assertEquals("base and token are required", rejected.getJSONObject("error").getString("message"));
        assertFalse(prefs.contains("crmToken"));

        // The CRM base is stored under its own keys, crmBase and crmToken, with its trailing slash
        // removed.
        App.call(app, "AdminBridge", "setCrmAuth", "{\"base\":\"http://127.0.0.1:9/crm/\",\"token\":\"t\"}");
        assertEquals("http://127.0.0.1:9/crm", prefs.getString("crmBase", null));
        assertEquals("t", prefs.getString("crmToken", null));

        App.call(app, "AdminBridge", "clearCrmAuth", "{}");
        assertFalse(prefs.contains("crmBase") || prefs.contains("crmToken"));
    }
}
