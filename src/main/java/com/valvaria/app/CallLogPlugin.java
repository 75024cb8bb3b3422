/*
 * Exposes the device call log to the web page as a Capacitor plugin method. getRecent first checks
 * the READ_CALL_LOG grant. When the grant is missing, it asks for it and returns, and
 * callLogPermission either re-enters getRecent or rejects the call once the user answers. With the
 * grant, it queries the call log provider for calls dated strictly after "since", sorted by date
 * descending. It then copies at most "limit" rows into a "calls" array that resolves the call.
 */
package com.valvaria.app;

import android.Manifest;
import android.database.Cursor;
import android.provider.CallLog;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** Gives the web side the device's recent calls, newest first. */
@CapacitorPlugin(
        name = "CallLog",
        permissions = @Permission(alias = CallLogPlugin.CALL_LOG,
                strings = { Manifest.permission.READ_CALL_LOG }))
public class CallLogPlugin extends Plugin {

    // Alias shared by the annotation, the state checks and the permission request, so all three
    // must use the same string.
    static final String CALL_LOG = "callLog";

    @PluginMethod
    public void getRecent(PluginCall call) {
        if (getPermissionState(CALL_LOG) != PermissionState.GRANTED) {
            requestPermissionForAlias(CALL_LOG, call, "callLogPermission");
            return;
        }
        // Defaults: a call with no options gets up to 50 calls dated after 0.
        int limit = call.getInt("limit", 50);
        // Selection arguments are strings, so the numeric option is turned into text. For example,
        // {"since":1500} becomes "1500" for the "date > ?" filter.
        String since = String.valueOf(call.getData().optLong("since", 0));
        JSArray calls = new JSArray();
        // Try-with-resources closes the cursor and skips the close when the query returns null.
        try (Cursor c = getContext().getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION },
                CallLog.Calls.DATE + " > ?", new String[] { since },
                CallLog.Calls.DATE + " DESC")) {
            // The limit is enforced while reading rather than in the query. A null cursor, or a
            // limit of 0 or less, gives an empty array.
            while (c != null && calls.length() < limit && c.moveToNext()) {
                JSObject o = new JSObject();
                // Column indexes follow the projection order: number, cached name, type, date,
                // duration.
                o.put("number", c.getString(0));
                // A call with no cached name gets an empty string rather than a missing key.
                o.put("name", c.isNull(1) ? "" : c.getString(1));
                o.put("type", c.getInt(2));
                o.put("date", c.getLong(3));
                o.put("duration", c.getLong(4));
                calls.put(o);
            }
        }
        JSObject ret = new JSObject();
        ret.put("calls", calls);
        call.resolve(ret);
    }

    @PermissionCallback
    private void callLogPermission(PluginCall call) {
        if (getPermissionState(CALL_LOG) == PermissionState.GRANTED) {
            // Re-entering getRecent after the grant answers the original call, so the page needs
            // only one request.
            getRecent(call);
        } else {
            call.reject("Call log permission denied");
        }
    }
}
