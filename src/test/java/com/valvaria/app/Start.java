package com.valvaria.app;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app on its host here, Robolectric: MainActivity from the launcher
 * intent, then the link (-Dlink=dsamitra://lead/42) or notification route
 * (-Droute=#/tasks) given, as a new intent; prints what came up.
 * Run by the README's start command; not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> app = App.start(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        String link = System.getProperty("link");
        String route = System.getProperty("route");
        if (link != null || route != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
            app.newIntent(route == null ? intent : intent.putExtra(MainActivity.EXTRA_ROUTE, route));
            App.idle();
        }
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("WebView loads: " + App.web(app.get()).getLastLoadedUrl());
        System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(app.get().getBridge())).keySet());
        System.out.println("Script run on the page: " + App.web(app.get()).getLastEvaluatedJavascript());
    }
}
