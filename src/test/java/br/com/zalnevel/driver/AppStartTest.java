/*
 * Brings up the accessibility service and then the launcher activity, and checks that the
 * dashboard page is loaded from the app assets into the WebView. It also checks that the page
 * calls the bridge, and that the bridge registered as "Driver" reports the service as connected.
 * The full state JSON is printed for inspection.
 */
package br.com.zalnevel.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.overlay.JsBridge;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its host would: the accessibility service connected, then the launcher activity
 * through create, start and resume. Prints what the dashboard's state() returns.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
   @Test
   public void dashboardLoadsWithDriverBridge() throws Exception {
      TripService service = Robolectric.buildService(TripService.class).create().get();
      // Connecting the service before the activity starts is what makes "connected" read true in
      // the state checked below.
      service.onServiceConnected();
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

      ShadowWebView web = shadowOf(activity.webView);
      assertEquals("file:///android_asset/dashboard.html", web.getLastLoadedUrl());
      try (InputStream page = activity.getAssets().open("dashboard.html")) {
         assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Driver.dashboardReady()"));
      }
      // The bridge is taken from the WebView under the same name the page uses, "Driver", so this
      // is the object the page's script talks to.
      JSONObject state = new JSONObject(((JsBridge) web.getJavascriptInterface("Driver")).state());
      assertTrue(state.getBoolean("connected"));
      // Printed with an indent of 2 so that each field appears on its own line in the test output.
      System.out.println(state.toString(2));
   }
}
