/*
 * Capacitor plugin through which the web layer stores, clears and checks two credential sets in
 * one private SharedPreferences file: an admin base URL, secret and user, and a CRM base URL and
 * token. The static prefs helper is also read by AdminReplyReceiver, which uses these same keys to
 * send replies from a notification while the app is closed. The setters and clearers resolve the
 * call with no data, while info resolves with two flags.
 */
package com.valvaria.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AdminBridge")
public class AdminBridgePlugin extends Plugin {

    /**
     * Preferences file name shared with AdminReplyReceiver; changing it leaves credentials stored
     * earlier unreadable.
     */
    static final String PREFS = "dsa_admin_bridge";

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void setAuth(PluginCall call) {
        String base = call.getString("base", "");
        String secret = call.getString("secret", "");
        String user = call.getString("user", "");
        if (base == null || base.isEmpty() || secret == null || secret.isEmpty()) {
            call.reject("base and secret are required");
            return;
        }
        // Trailing slashes are stripped so callers can append paths that start with "/"; for
        // example, a base ending in "//" is stored without either slash. apply saves
        // asynchronously, but later reads in this process already see the values.
        prefs(getContext()).edit()
                .putString("base", base.replaceAll("/+$", ""))
                .putString("secret", secret)
                .putString("user", user == null ? "" : user)
                .apply();
        call.resolve();
    }

    @PluginMethod
    public void clearAuth(PluginCall call) {
        // Only the admin keys are removed; the CRM keys stay.
        prefs(getContext()).edit().remove("base").remove("secret").remove("user").apply();
        call.resolve();
    }

    /** Stores the CRM base URL and token so the inline Reply action can post
     * without opening the app. */
    @PluginMethod
    public void setCrmAuth(PluginCall call) {
        String base = call.getString("base", "");
        String token = call.getString("token", "");
        if (base == null || base.isEmpty() || token == null || token.isEmpty()) {
            call.reject("base and token are required");
            return;
        }
        prefs(getContext()).edit()
                .putString("crmBase", base.replaceAll("/+$", ""))
                .putString("crmToken", token)
                .apply();
        call.resolve();
    }

    @PluginMethod
    public void clearCrmAuth(PluginCall call) {
        prefs(getContext()).edit().remove("crmBase").remove("crmToken").apply();
        call.resolve();
    }

    /** Tells the web side that this build supports inline actions and
     * whether an admin secret is stored. */
    @PluginMethod
    public void info(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("actions", true);
        // signedIn reflects only whether a non-empty admin secret is stored, not the CRM token.
        ret.put("signedIn", !prefs(getContext()).getString("secret", "").isEmpty());
        call.resolve(ret);
    }
}
