package com.valvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A launcher start carries no link or route, so nothing runs on the page at startup.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void startsWithItsPluginsOnTheBridge() {
        Bridge bridge = App.start(LAUNCHER).get().getBridge();
        for (String plugin : new String[] {"AdminBridge", "AppUpdate", "CallLog", "PushNotifications"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
    }

    @Test
    public void routesReachThePageUntilItAnswersOk() {
        ActivityController<MainActivity> app = App.start(LAUNCHER);
        ShadowWebView web = App.web(app.get());
        web.performSuccessfulPageLoadClientCallbacks(); // each later load finishes the page
        // Neither a host other than "lead" nor a lead link without an id yields a route, which the
        // null check below confirms.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dsamitra://other/5")));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dsamitra://lead/")));
        App.idle();
        assertNull(web.getLastEvaluatedJavascript());

        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dsamitra://lead/42")));
        App.idle();
        // The route is embedded as a JSON string, so each "/" appears escaped as "\/".
        assertEquals(script("#\\/lead\\/42"), web.getLastEvaluatedJavascript());
        ValueCallback<String> first = web.getLastEvaluatedJavascriptCallback();
        // A "skip" answer, meaning the page is not yet on http(s), leaves the route pending.
        first.onReceiveValue("\"skip\"");
        app.get().getBridge().reload();
        App.idle();
        ValueCallback<String> retry = web.getLastEvaluatedJavascriptCallback();
        // A new callback shows the route script ran again on the reload.
        assertNotSame(first, retry);
        retry.onReceiveValue("\"ok\"");
        app.get().getBridge().reload();
        App.idle();
        // After "ok" the route counts as delivered, so the reload runs no script and the callback
        // is unchanged.
        assertSame(retry, web.getLastEvaluatedJavascriptCallback());

        // A route extra with no link is delivered the same way.
        app.newIntent(new Intent().putExtra(MainActivity.EXTRA_ROUTE, "#/tasks"));
        App.idle();
        assertEquals(script("#\\/tasks"), web.getLastEvaluatedJavascript());
    }

    private static String script(String quotedRoute) {
        // The expected script skips pages whose protocol does not start with "http", and reports
        // "err" if setting the hash throws.
        return "(function(){try{if(location.protocol.lastIndexOf('http',0)!==0){return 'skip';}"
                + "location.hash=\"" + quotedRoute + "\";return 'ok';}catch(e){return 'err';}})()";
    }
}
