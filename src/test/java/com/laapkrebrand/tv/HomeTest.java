/*
 * Robolectric tests of the home screen: the theme taken from the panel or from a local pick, the
 * web backdrop that stays hidden until its page loads, the expiry line, the update offer, rotating
 * ads limited by start and end times, and the time and date formats chosen in a dialog. Most tests
 * sign in through the shared base class, then drive views and dialogs and read the results through
 * Robolectric shadows. Order matters in several tests: a choice is made in a dialog and pending
 * work is run before the view showing it is read, and a relaunch clears static state before a new
 * activity is built.
 */
package com.laapkrebrand.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.glass.GlassExpiry;
import com.fenvozo.glass.GlassUpdate;
import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LoginActivity;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.AppInfoModel;
import com.telvito.AdPopup;
import com.telvito.ThemeChooser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import p2.b;

public class HomeTest extends AppTest {

    /**
     * Reads the theme from the background color of the first child of the content frame. The cast
     * assumes every home layout gives that view a plain ColorDrawable; any other background throws
     * ClassCastException.
     */
    static int themeColor(Activity home) {
        View root = ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        return ((ColorDrawable) root.getBackground()).getColor();
    }

    /**
     * Writes the served app info from a fragment of fields and always appends an empty urls array;
     * appInfo("\"theme\":\"3\"") writes {"theme":"3","urls":[]}.
     */
    void appInfo(String fields) throws Exception {
        write("api/app.json", "{" + fields + ",\"urls\":[]}");
    }

    @Test
    public void homeFollowsThePanelThemeAndALocalPick() throws Exception {
        // The panel reports theme 3 before sign-in, so the first home already uses that layout.
        appInfo("\"theme\":\"3\"");
        HomeActivity home = signIn();
        assertEquals(0xff1b0d0d, themeColor(home));                                  // activity_home_3

        home.findViewById(R.id.btn_theme).performClick();
        // Index 4 is the fifth row of the theme dialog, which is theme 5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // The app info URL for this device, rebuilt here with the value new b(home).x() returns as
        // the mac parameter, so the test can read what the panel stored.
        final String app = server.base() + "api/app.php?mac=" + new b(home).x();
        // The local pick is sent to the panel, so the test waits until the served app info reports
        // theme 5 before it checks the colors.
        await("the panel to store theme 5", () -> AdPopup.get(app).contains("\"theme\":\"5\""));
        assertEquals(0xff1f1a0b, themeColor(homeController.get()));                  // activity_home_5

        // A relaunch, in a new process, reloads the panel's theme and the provider's account.
        resetStatics();
        // The panel's theme is changed to 2 through its device endpoint, after the local pick of
        // 5, so the relaunch has to take the newer panel value.
        AdPopup.get(server.base() + "api/device/theme.php?mac=" + new b(home).x() + "&theme=2");
        // The account expires 40 days and one hour from now; the extra hour keeps the count at 40
        // or 41 whichever way it is rounded, which is all the regex below accepts.
        write("provider/account.json", "{\"username\":\"ann\",\"password\":\"pw\",\"exp_date\":\""
                + (now + 40 * 86400 + 3600) + "\"}");
        write("provider/get_live_streams.json", "[{\"stream_id\":301,\"name\":\"Fresh One\",\"category_id\":\"2\"}]");
        LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The intent the launcher started is replayed to build the next home, the same path a real
        // launch takes.
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class, started(launcher)).setup().get();
        assertEquals(0xff0d1f14, themeColor(next));                                  // theme 2: activity_home_4
        assertTrue(((TextView) next.findViewById(R.id.txt_expiry)).getText().toString().matches(".+\\(4[01] days left\\)"));
        next.findViewById(R.id.ly_live).performClick();
        // The Live tile opens a dialog titled Live TV once the channels have loaded, so the test
        // waits for that title.
        await("the channel list", () -> "Live TV".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ListView live = ContentTest.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
        // A row label joins the channel name with its category name in brackets; category 2 is
        // expected to show as News.
        assertEquals("Fresh One (News)", live.getAdapter().getItem(0).toString());
    }

    @Test
    public void aLocalPickWinsUntilThePanelChangesItsTheme() {
        Context c = RuntimeEnvironment.getApplication();
        b account = new b(c);
        account.saveAppInfo("{\"theme\":\"2\"}");
        // The local pick of 6 wins over the panel's theme 2.
        ThemeChooser.setLocalTheme(c, 6);
        assertEquals(6, ThemeChooser.currentTheme(c));
        // The panel sending 6, the value already in use, keeps the local pick.
        account.saveAppInfo("{\"theme\":\"6\"}");
        assertEquals(6, ThemeChooser.currentTheme(c));
        // App info without a theme also leaves the local pick in place.
        account.saveAppInfo("{}");
        assertEquals(6, ThemeChooser.currentTheme(c));
        // A panel theme that differs from the last one it sent replaces the local pick.
        account.saveAppInfo("{\"theme\":\"4\"}");
        assertEquals(4, ThemeChooser.currentTheme(c));
        account.saveAppInfo("{\"theme\":\"2\"}");
        assertEquals(2, ThemeChooser.currentTheme(c));
        // An unknown theme number falls back to the plain activity_home layout.
        account.saveAppInfo("{\"theme\":\"9\"}");
        assertEquals(R.layout.activity_home, ThemeChooser.layoutFor(c));
    }

    @Test
    public void theBackdropShowsOnceItsPageHasLoaded() throws Exception {
        appInfo("\"home_url1\":\"panel.example/home\"");
        HomeActivity home = signIn();
        WebView web = (WebView) home.findViewById(R.id.hax_webview1);
        View progress = home.findViewById(R.id.progress_bar);
        assertEquals("https://panel.example/home", shadowOf(web).getLastLoadedUrl());
        // Until the page finishes, the web view stays invisible behind a visible progress bar.
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The test drives the load by calling the client's onPageFinished itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://panel.example/home");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        // A second home is built from the app info already saved; an HTTP error on the main frame
        // that comes before the page finishes must keep the backdrop hidden.
        HomeActivity failing = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView failed = (WebView) failing.findViewById(R.id.hax_webview1);
        shadowOf(failed).getWebViewClient().onReceivedHttpError(failed, mainFrame(), null);
        shadowOf(failed).getWebViewClient().onPageFinished(failed, "https://panel.example/home");
        assertEquals(View.INVISIBLE, failed.getVisibility());

        // Saving an empty home_url1 means the next home loads no URL at all and leaves the view
        // invisible.
        new b(home).saveAppInfo("{\"home_url1\":\"\"}");
        HomeActivity empty = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(shadowOf((WebView) empty.findViewById(R.id.hax_webview1)).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.hax_webview1).getVisibility());
    }

    /**
     * A GET request for the backdrop URL that reports itself as the main frame, so the error
     * counts against the page itself; the headers are null and no redirect or gesture is reported.
     */
    static WebResourceRequest mainFrame() {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://panel.example/home"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void theExpiryShowsTheDaysLeft() throws Exception {
        HomeActivity home = signIn();
        String line = ((TextView) home.findViewById(R.id.txt_expiry)).getText().toString();
        // The default signed-in account is expected to show 10 or 11 days left; the range allows
        // for rounding.
        assertTrue(line, line.matches("Expires .+ \\(1[01] days left\\)"));
        // A date in the past gets the (expired) suffix instead of a day count.
        assertTrue(GlassExpiry.fmt(home, "2020-01-31").endsWith(" (expired)"));
    }

    @Test
    public void aNewerVersionOnThePanelOffersTheUpdateOnce() throws Exception {
        // Version 2.5 on the panel is newer than the app's own version, so sign-in shows the
        // update dialog.
        appInfo("\"app_version\":\"2.5\",\"apk_link\":\"http://panel.example/app.apk\"");
        HomeActivity home = signIn();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
        // Accepting starts an ACTION_VIEW intent on the APK link.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent update = started(home);
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("http://panel.example/app.apk", update.getDataString());
    }

    @Test
    public void theUpdateCheckComparesVersionsAsNumbers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // versionName is a static field set directly, so every comparison below starts from 1.9.
        LTVApp.versionName = "1.9";
        // An equal version offers nothing.
        GlassUpdate.showUpdateIfNewer(activity, info("1.9", "http://x/app.apk"));
        // Read as a number, 1.10 is 1.1, which is below 1.9, so no dialog either.
        GlassUpdate.showUpdateIfNewer(activity, info("1.10", "http://x/app.apk"));
        // A newer version with an empty APK link offers nothing, so after three calls there is
        // still no dialog.
        GlassUpdate.showUpdateIfNewer(activity, info("2.0", ""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        GlassUpdate.showUpdateIfNewer(activity, info("2.0", "http://x/app.apk"));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // A second newer version does not open another dialog, so the latest dialog is still the
        // first one.
        GlassUpdate.showUpdateIfNewer(activity, info("3.0", "http://x/app.apk"));
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * App info carrying only a version and an APK link.
     */
    static AppInfoModel info(String version, String link) throws Exception {
        return new AppInfoModel(new JSONObject().put("app_version", version).put("apk_link", link));
    }

    @Test
    public void adsRotateAndSkipThoseOutOfTheirDates() throws Exception {
        // One small PNG per ad in the served data folder, so each ad URL resolves to a real image.
        for (String name : new String[] {"a", "b", "c", "d"}) {
            BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
            ImageIO.write(img, "png", new File(data, name + ".png"));
        }
        // The Ended ad stopped a minute ago and the Later ad starts in an hour, so only First and
        // Second can be shown now.
        write("api/ads.json", "[{\"title\":\"First\",\"url\":\"{base}a.png\"},"
                + "{\"title\":\"Second\",\"url\":\"{base}b.png\"},"
                + "{\"title\":\"Ended\",\"url\":\"{base}c.png\",\"end\":" + (now - 60) + "},"
                + "{\"title\":\"Later\",\"url\":\"{base}d.png\",\"start\":" + (now + 3600) + "}]");
        signIn();
        Dialog ad = shownAd(null);
        assertTrue(texts(ad.getWindow().getDecorView()).contains("First"));
        // The countdown starts at 6, and seven seconds of idle time are enough for the ad to close
        // itself.
        assertTrue(texts(ad.getWindow().getDecorView()).contains("Closes in 6"));
        idleFor(7000);
        assertFalse(ad.isShowing());

        // Each new run shows the next ad that is within its dates, skipping Ended and Later, and
        // after Second it wraps back to First.
        startHomeAgain();
        Dialog second = shownAd(ad);
        assertTrue(texts(second.getWindow().getDecorView()).contains("Second"));
        startHomeAgain();
        assertTrue(texts(shownAd(second).getWindow().getDecorView()).contains("First"));
    }

    /** A new run of the app: home starts again. */
    static void startHomeAgain() throws Exception {
        set("com.telvito.AdPopup", "shownThisRun", false);
        // With shownThisRun cleared just above, this home may show an ad again, as in a fresh
        // process.
        Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** The next ad shown after the one before. */
    static Dialog shownAd(final Dialog before) throws Exception {
        // Advances the clock 100 ms per check until the latest dialog is a different object from
        // before, so a dialog already seen does not count.
        await("an ad", () -> {
            idleFor(100);
            return ShadowDialog.getLatestDialog() != before;
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theHeaderShowsTheFormatsChosenOnOk() throws Exception {
        HomeActivity home = signIn();
        home.findViewById(R.id.btn_format).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);             // Time Format
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(time).clickOnItem(2);                                                 // 24-hour
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs posted work so the header is redrawn before it is read.
        idleFor(0);
        assertEquals(now("HH:mm"), ((TextView) home.findViewById(R.id.txt_time)).getText().toString());

        // After OK the Format & Units dialog is back on top; opening Time Format again must show
        // the saved choice, index 2, as checked.
        AlertDialog top = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Format & Units", shadowOf(top).getTitle().toString());
        shadowOf(top).clickOnItem(0);
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());

        chooseDate(home, 3, DialogInterface.BUTTON_POSITIVE);                          // 24/05/2026
        assertEquals(now("dd/MM/yyyy"), ((TextView) home.findViewById(R.id.txt_date)).getText().toString());
        // Cancelling a different date format closes the dialog and leaves the header in the format
        // saved earlier.
        AlertDialog cancelled = chooseDate(home, 4, DialogInterface.BUTTON_NEGATIVE);  // 05/24/2026
        assertFalse(cancelled.isShowing());
        assertEquals(now("dd/MM/yyyy"), ((TextView) home.findViewById(R.id.txt_date)).getText().toString());

        TextView clock = (TextView) home.findViewById(R.id.txt_time);
        // Blanking the clock and then advancing one minute checks that the clock redraws on its
        // own, not only when a format changes.
        clock.setText("");
        idleFor(60000);                                                                // the next minute redraws it
        assertEquals(now("HH:mm"), clock.getText().toString());
    }

    /**
     * Opens Format & Units, picks Date Format, selects the given row, presses the given button and
     * runs pending work; it returns the date dialog so the caller can check whether it closed.
     */
    static AlertDialog chooseDate(HomeActivity home, int item, int button) {
        home.findViewById(R.id.btn_format).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);             // Date Format
        AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(date).clickOnItem(item);
        date.getButton(button).performClick();
        idleFor(0);
        return date;
    }

    /**
     * Formats the current time in the JVM's default locale and time zone, the same ones a
     * SimpleDateFormat built from just a pattern uses.
     */
    static String now(String pattern) {
        return new java.text.SimpleDateFormat(pattern).format(new java.util.Date());
    }
}
