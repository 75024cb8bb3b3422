/*
 * Tests CallLogPlugin against an in-memory SQLite table registered as the call log's content
 * provider. The plugin's real query, with its projection, "date > ?" filter and "date DESC" order,
 * therefore runs as SQL. The first test covers newest-first order, the empty name for a null
 * cached name, the since filter and the limit. The second test denies the permission and expects
 * the rejection.
 */
package com.valvaria.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CallLogPluginTest {

    /** The device's call log: a table with the columns of CallLog.Calls. */
    public static class Calls extends ContentProvider {
        /**
         * A null path gives an in-memory database that lives only as long as this provider.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            // The column names match the values of the CallLog.Calls constants, so the plugin's
            // projection and filter work unchanged.
            db.execSQL("CREATE TABLE calls (number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The plugin's where, args and order go straight to SQLite, so for example "date > ?"
            // with "0" runs as written.
            return db.query("calls", columns, where, args, null, null, order);
        }
        /**
         * The plugin only reads, so writes are inert.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Each test gets a fresh activity, with no call log grant until a test adds one.
     */
    private final MainActivity app = App.start(new Intent()).get();

    @Test
    public void getRecentGivesCallsNewestFirstSinceAndUpToLimit() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = CallLog.AUTHORITY;
        // Registering under CallLog.AUTHORITY routes resolver queries for
        // CallLog.Calls.CONTENT_URI to this provider.
        Calls calls = Robolectric.buildContentProvider(Calls.class).create(info).get();
        // Two rows: date 1000 with a null name, and date 2000 with a name.
        calls.db.execSQL("INSERT INTO calls VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)", new Object[] {
                "+911111111111", null, CallLog.Calls.INCOMING_TYPE, 1000, 30,
                "+912222222222", "Asha", CallLog.Calls.OUTGOING_TYPE, 2000, 60});
        // Granting before the call lets getRecent query at once instead of asking.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);

        JSONArray recent = App.call(app, "CallLog", "getRecent", "{}").getJSONObject("data").getJSONArray("calls");
        assertEquals(2, recent.length());
        // The date 2000 row leads, showing the descending order; type 2 is OUTGOING_TYPE.
        assertEquals("{\"number\":\"+912222222222\",\"name\":\"Asha\",\"type\":2,\"date\":2000,\"duration\":60}",
                recent.getJSONObject(0).toString());
        // The null name of the older row comes back as "".
        assertEquals("", recent.getJSONObject(1).getString("name"));

        // With since 1500, only the date 2000 row passes "date > 1500".
        recent = App.call(app, "CallLog", "getRecent", "{\"since\":1500}").getJSONObject("data").getJSONArray("calls");
        assertEquals(1, recent.length());
        assertEquals(2000, recent.getJSONObject(0).getLong("date"));
        // With limit 1, reading stops after the newest row.
        recent = App.call(app, "CallLog", "getRecent", "{\"limit\":1}").getJSONObject("data").getJSONArray("calls");
        assertEquals(1, recent.length());
    }

    @Test
    public void deniedPermissionRejects() throws Exception {
        // Without the grant, getRecent asks for the permission and leaves the call unanswered.
        App.call(app, "CallLog", "getRecent", "{}");
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CALL_LOG, asked.requestedPermissions[0]);
        // Answers the request as a user refusing it, which runs the plugin's permission callback.
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The callback's rejection reaches the page only after the loopers run.
        App.idle();
        assertEquals("Call log permission denied", App.answer(app).getJSONObject("error").getString("message"));
    }
}
