/*
 * Base for the app's Robolectric tests: before each test it clears the app's static fields, starts
 * StandInServer on a fresh temporary folder, points PanelUrl at it and writes the provider and
 * panel JSON the app fetches, and after each test it stops the server. Subclasses drive screens
 * through the helpers: addPlaylist and signIn go through LoginActivity into HomeActivity,
 * syncGuide runs an external guide sync, and await, started and idleFor let queued main-looper
 * work and background threads finish before assertions. Anything written with write lands under
 * data, so a test can add or replace a response at any point.
 */
package com.laapkrebrand.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.PanelUrl;
import com.fenvozo.glass.ExternalEpgManager;
import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Runs the app against the stand-in server, with data the test writes: a provider account
 * ann/pw with two categories and three channels, and the panel's app info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public abstract class AppTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so served files never
     * carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected File data;
    protected StandInServer server;
    /**
     * Epoch seconds, fixed when JUnit builds the instance for one test method; the account expiry
     * and every XMLTV time from at are offsets from it, so they agree within a test.
     */
    protected long now = System.currentTimeMillis() / 1000;
    protected ActivityController<HomeActivity> homeController;

    @Before
    public void startServer() throws Exception {
        // Runs first, before the server or any activity exists, so nothing reads a value left by
        // an earlier test.
        resetStatics();
        data = tmp.newFolder("data");
        // The server gets the data folder; files written below it are the responses the app
        // receives.
        server = StandInServer.start(data);
        // Panel requests (the api/ files) go to the same server as the provider ones.
        PanelUrl._panelUrl = server.base();
        // Expiry as a string of epoch seconds: now plus 10 × 86400 + 3600 = 867600 s, ten days and
        // an hour ahead.
        write("provider/account.json", "{\"username\":\"ann\",\"password\":\"pw\",\"exp_date\":\""
                + (now + 10 * 86400 + 3600) + "\"}");
        write("provider/get_live_categories.json",
                "[{\"category_id\":\"1\",\"category_name\":\"Sports\"},{\"category_id\":\"2\",\"category_name\":\"News\"}]");
        // Channels 101 and 102 are in category 1 and 201 in category 2; only 101 carries a guide
        // id, so guide matching must find the other two by name.
        write("provider/get_live_streams.json", "["
                + "{\"stream_id\":101,\"name\":\"Sky Sports Main Event\",\"epg_channel_id\":\"sky.main\",\"category_id\":\"1\"},"
                + "{\"stream_id\":102,\"name\":\"ESPN\",\"epg_channel_id\":\"\",\"category_id\":\"1\"},"
                + "{\"stream_id\":201,\"name\":\"BBC News HD\",\"epg_channel_id\":\"\",\"category_id\":\"2\"}]");
        // Panel app info whose single URL entry has the same credentials and uses the {base}
        // placeholder for the server address.
        write("api/app.json", "{\"app_version\":\"1.0\",\"theme\":\"1\",\"qr_url\":\"{base}qr.php?data={mac}\","
                + "\"urls\":[{\"id\":\"1\",\"url\":\"{base}\",\"username\":\"ann\",\"password\":\"pw\"}]}");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Paths are relative to data; mkdirs creates folders such as provider/get_series_info, and
     * Files.write replaces an existing file, so a response can change mid-test.
     */
    protected void write(String path, String text) throws Exception {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the main looper and the app's threads run until the condition holds (15 s at most). */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        // Real-time deadline of 15000 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs callbacks that background threads posted to the main looper; the 20 ms
            // sleep below gives those threads real time, which idle alone does not.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits for the activity to start another and returns that intent. */
    protected static Intent started(final Activity from) throws Exception {
        // Array cell because the lambda may only capture effectively final locals;
        // getNextStartedActivity removes the intent it returns, so a later call sees the next
        // start.
        final Intent[] next = new Intent[1];
        await("a started activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** XMLTV time of now + offset seconds. */
    protected String at(long offset) {
        // Seconds become milliseconds; the text uses the default zone with a numeric offset, e.g.
        // at(-600) is ten minutes before now. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).format(new Date((now + offset) * 1000));
    }

    /** Serves the guide as {base}guide.xml, takes it as the external guide and syncs; returns the summary. */
    protected String syncGuide(Context context, String channelsAndProgrammes) throws Exception {
        write("guide.xml", "<?xml version=\"1.0\"?><tv>" + channelsAndProgrammes + "</tv>");
        // URL and mode are stored before syncEpg so the sync reads the external source.
        ExternalEpgManager.setExternalUrl(context, server.base() + "guide.xml");
        ExternalEpgManager.setEpgMode(context, ExternalEpgManager.MODE_EXTERNAL);
        // Receives "true: …" or "false: …"; callers test the prefix.
        final String[] done = new String[1];
        ExternalEpgManager.syncEpg(context, new ExternalEpgManager.SyncCallback() {
            public void onProgress(String message) {}
            public void onComplete(boolean success, String message) { done[0] = success + ": " + message; }
        });
        await("the guide", () -> done[0] != null);
        return done[0];
    }

    /** Moves the main looper's clock on, running what falls due. */
    protected static void idleFor(long millis) {
        // Advances the looper's clock without real waiting, so an 8000 ms step runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts shown in a view tree. */
    protected static List<String> texts(View view) {
        // Pre-order walk: a parent's text precedes its children's, in child order.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * The id must name an EditText, else a ClassCastException.
     */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the login screen, types ann/pw on this server (and the guide URL, if any) and presses Add. */
    protected LoginActivity addPlaylist(String epgUrl) {
        // setup runs create, start and resume, so the fields exist before typing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_server, server.base());
        type(login, R.id.et_username, "ann");
        type(login, R.id.et_password, "pw");
        if (epgUrl != null) type(login, R.id.et_epg, epgUrl);
        // The login is returned so started can wait for the screen it opens.
        login.findViewById(R.id.btn_add).performClick();
        return login;
    }

    /** Signs in with ann/pw through the login screen and opens home as the launcher does. */
    protected HomeActivity signIn() throws Exception {
        Intent home = started(addPlaylist(null));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Built from the intent the login produced and kept in homeController for later lifecycle
        // calls.
        homeController = Robolectric.buildActivity(HomeActivity.class, home).setup();
        return homeController.get();
    }

    /** The app's static state lives as long as the process; each test starts as a new process. */
    static void resetStatics() throws Exception {
        set("com.telvito.AdPopup", "shownThisRun", false);
        set("com.fenvozo.glass.GlassUpdate", "shown", false);
        set("com.telvito.ThemeChooser", "resyncTried", false);
        // Object fields go to null, flags to false and lastPlayAt to 0L, the values a freshly
        // loaded class holds.
        for (String f : new String[] {"channelSnapshot", "epgIndex", "sportsMap"}) {
            set("com.fenvozo.glass.SportsChannelMatcher", f, null);
        }
        for (String f : new String[] {"matchPending", "playPending"}) {
            set("com.fenvozo.glass.SportsChannelMatcher", f, false);
        }
        set("com.fenvozo.glass.SportsChannelMatcher", "lastPlayAt", 0L);
        set("com.fenvozo.glass.ExternalEpgManager", "syncRunning", false);
        set("com.fenvozo.glass.ExternalEpgManager", "panelCheckRunning", false);
        set("com.fenvozo.glass.ExternalEpgManager", "streamMap", null);
        set("com.GlassVpn", "sConnecting", false);
        set("com.GlassVpn", "sName", null);
        set("com.GlassVpnNotice", "lastShown", null);
        set("com.GlassVpnNotice", "lastState", null);
        set("com.fenvozo.glass.GlassHomeBinder", "heroResults", null);
    }

    /**
     * Class.forName loads and initializes the class; getDeclaredField finds only fields declared
     * there, of any access; set with a null target needs a static field, and Boolean or Long
     * values unbox into primitive fields. A renamed field throws here and fails every test in
     * setup.
     */
    static void set(String cls, String field, Object value) throws Exception {
        java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
