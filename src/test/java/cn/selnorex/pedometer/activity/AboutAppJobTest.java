/*
 * Checks three screens for an account that is logged in with a watch bound: the about screen's
 * version, firmware and serial texts and the intents its rows start, the title bar battery and
 * clock on six screens, and the web screen loading the address passed in its "loadingUrl" extra.
 * Each test builds its activity with Robolectric after the shared setup from AppTestBase, then
 * reads views or the next started intent from the activity's shadow.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import apps.utils.ConfigHelper;
import cn.selnorex.pedometer.AppTestBase;
import com.prilavik.w03.R;
import stubs.cloud.CloudServer;

/** About (AboutAppActivity with the HelpActivity fragment) and the web page screen. */
public class AboutAppJobTest extends AppTestBase {

    @Test
    public void aboutShowsTheVersionsAndTheWatchIdAndOpensItsTargets() {
        CloudServer.Account account = newAccount();
        logIn(account);
        bindWatch(account);
        // the firmware version pairing stores from the watch's version reply (the stand-in runs 2.05)
        ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
        // The minor number 5 is expected as "05" in "2.05" below, so the screen writes the minor
        // part with two digits.
        ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 5);
        // Both prefs are written before the screen is built, so they are in place when setup fills
        // the texts.
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();

        assertEquals("App version 1.1", ((TextView) about.findViewById(R.id.zefit_version_title)).getText().toString());
        assertEquals("2.05", ((TextView) about.findViewById(R.id.tv_help_hwver)).getText().toString());
        assertEquals("D/N:" + watch.getSerialNumber(), ((TextView) about.findViewById(R.id.tv_Deivice_SN)).getText().toString());

        about.findViewById(R.id.layout_frequently_asked_questions).performClick();
        // getNextStartedActivity removes the intent it returns, so each later click is checked
        // against its own intent.
        Intent faq = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(Uri.parse(app.getString(R.string.qa_website)), faq.getData());
        about.findViewById(R.id.layout_terms_service).performClick();
        assertEquals(Uri.parse("http://www.vendor.example/credits-legal-mentions"), shadowOf(about).getNextStartedActivity().getData());
        about.findViewById(R.id.layout_contact_support).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@vendor.example"), mail.getData());

        about.findViewById(R.id.btn_return).performClick();
        // The return button both starts the dashboard and finishes the about screen.
        assertEquals(MainActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(about.isFinishing());
    }

    @Test
    public void titleBarsShowThePhonesBatteryAndClock() {
        CloudServer.Account account = newAccount();
        logIn(account);
        bindWatch(account);
        for (Class<? extends Activity> screen : Arrays.asList(AboutAppActivity.class, LoginActivity.class,
                ForgotPwdActivity.class, GoalsActivity.class, RemindsActivity1.class, SetUpDeviceActivity.class)) {
            // The screen is built before the broadcast so that its battery receiver is already
            // registered.
            Activity shown = Robolectric.buildActivity(screen).setup().get();
            // Level 45 of scale 50 is 45 * 100 / 50 = 90, the percent asserted below.
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
            // Broadcasts are delivered on the main looper, which must run until idle before the
            // title is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen.getSimpleName(), "90%", ((TextView) shown.findViewById(R.id.top_title_battery)).getText().toString());
            // Only that the clock has text is checked, since its value depends on when the test
            // runs.
            assertFalse(((TextView) shown.findViewById(R.id.top_title_time)).getText().toString().isEmpty());
        }
    }

    @Test
    public void webPageLoadsTheUrlItIsGiven() {
        Intent intent = new Intent(app, ShowWebActivity.class).putExtra("loadingUrl", "http://www.maker.example/guide");
        ShowWebActivity web = Robolectric.buildActivity(ShowWebActivity.class, intent).setup().get();
        assertEquals("http://www.maker.example/guide", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
