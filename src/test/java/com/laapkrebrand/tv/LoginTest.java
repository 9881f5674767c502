/*
 * Robolectric tests of adding a playlist on the login screen. A good login stores the channels and
 * opens home; a refused or incomplete one leaves only a toast; a relaunch keeps the stored
 * playlist even when the provider now refuses it; and a playlist added on the panel fills in the
 * form. A last test checks that the category list begins with an all entry and how stored channels
 * filter by category and by search text. Results are read from the started intent, from toasts,
 * and from the channel rows stored in Realm.
 */
package com.laapkrebrand.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.fenvozo.glass.ExternalEpgManager;
import com.fenvozo.glass.RealmBg;
import com.fenvozo.glass.SportsChannelMatcher;
import com.fenvozo.livestore.activities.LoginActivity;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.telvito.ThemeChooser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import p2.j;

public class LoginTest extends AppTest {

    /**
     * Builds and sets up a new login activity on each call, so every test starts from empty
     * fields.
     */
    LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void addStoresThePlaylistAndOpensHome() throws Exception {
        LoginActivity login = addPlaylist("http://guide.example/epg.xml");

        // Success is judged by the next started activity being home.
        assertEquals("com.fenvozo.livestore.activities.HomeActivity", started(login).getComponent().getClassName());
        // Each row holds the values of the named getters for one stored channel; index 2 is getId,
        // which carries the guide channel id.
        List<Object[]> rows = RealmBg.readChannels("getStream_id", "getName", "getId");
        assertEquals(3, rows.size());
        assertEquals("sky.main", rows.get(0)[2]);
        final List<SportsChannelMatcher.ChannelInfo> snapshot = new ArrayList<>();
        // The snapshot is read on a separate thread, and the join makes sure the list is complete
        // before it is checked.
        Thread t = new Thread(() -> snapshot.addAll(SportsChannelMatcher.getChannelSnapshot()));
        t.start();
        t.join();
        assertEquals("News", snapshot.get(2).categoryName);
        // The guide URL passed to addPlaylist is saved for later use.
        assertEquals("http://guide.example/epg.xml", ExternalEpgManager.getExternalUrl(login));
    }

    @Test
    public void aRefusedOrIncompleteLoginStaysWithAToast() throws Exception {
        LoginActivity login = open();
        type(login, R.id.et_server, server.base());
        type(login, R.id.et_username, "ann");
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_add).performClick();
        // A wrong password is refused by the server, so the toast arrives later and is awaited.
        await("the refusal", () -> "Wrong username or password.".equals(ShadowToast.getTextOfLatestToast()));

        // An empty username makes the form incomplete; this is caught before any request, so the
        // toast is already there without waiting.
        type(login, R.id.et_username, "");
        type(login, R.id.et_password, "pw");
        login.findViewById(R.id.btn_add).performClick();
        assertEquals("Enter the server, username and password.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // Nothing is stored after either failure.
        assertTrue(RealmBg.readChannels("getName").isEmpty());
    }

    @Test
    public void aRelaunchTheProviderRefusesKeepsThePlaylistAndOpensHome() throws Exception {
        // addPlaylist(null) stores a playlist with no guide URL; its started intent is taken here
        // so the later check reads only the relaunch's intent.
        started(addPlaylist(null));
        // The provider now refuses the saved password.
        write("provider/account.json", "{\"username\":\"ann\",\"password\":\"changed\"}");
        write("api/app.json", "{\"theme\":\"3\",\"urls\":[]}");
        // The relaunch still goes to home, keeps the three stored channels and takes the panel's
        // theme 3.
        assertEquals("com.fenvozo.livestore.activities.HomeActivity", started(open()).getComponent().getClassName());
        assertEquals(3, RealmBg.readChannels("getName").size());
        assertEquals(3, ThemeChooser.currentTheme(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aPlaylistAddedOnThePanelFillsTheFields() throws Exception {
        final LoginActivity login = open();
        final WebView qr = (WebView) login.findViewById(R.id.qr_view);
        await("the QR code", () -> shadowOf(qr).getLastLoadDataWithBaseURL() != null);
        // The QR view's base URL must end with this query; %7C is the URL-encoded vertical bar.
        assertTrue(shadowOf(qr).getLastLoadDataWithBaseURL().baseUrl.endsWith("%7C2&raw=1"));

        // The panel now lists two playlists; the form is expected to be filled from the one with
        // id 2, not the first.
        write("api/app.json", "{\"qr_url\":\"{base}qr.php?data={mac}\",\"urls\":["
                + "{\"id\":\"1\",\"url\":\"{base}\",\"username\":\"ann\",\"password\":\"pw\"},"
                + "{\"id\":\"2\",\"url\":\"http://tv.example:8080\",\"username\":\"bob\",\"password\":\"secret\"}]}");
        await("the new playlist", () -> "bob".equals(((EditText) login.findViewById(R.id.et_username)).getText().toString()));
        assertEquals("http://tv.example:8080", ((EditText) login.findViewById(R.id.et_server)).getText().toString());
        assertEquals("secret", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void categoriesStartWithAllAndChannelsFilterByCategoryAndSearch() throws Exception {
        // The list read back afterwards must begin with all_id, followed by the single category
        // passed in.
        m2.p.a(Arrays.asList(new CategoryModel("1", "Sports")), RuntimeEnvironment.getApplication());
        assertEquals("all_id", ((CategoryModel) LTVApp.r.get(0)).getId());
        assertEquals("1", ((CategoryModel) LTVApp.r.get(1)).getId());

        j db = new j();
        db.a.replaceAll(EPGChannel.class, Arrays.asList(
                new EPGChannel("1", "Sky Sports", "", "1", "Sports"),
                new EPGChannel("2", "Sky News", "", "2", "News"),
                new EPGChannel("3", "ESPN", "", "1", "Sports")));
        // db.m is called with a category, a search text, false and 0. all_id returns every
        // channel; a category id keeps only its own channels in stored order, which puts the
        // second sports channel at index 1.
        assertEquals(3, db.m(new CategoryModel("all_id", "All"), "", false, 0).size());
        assertEquals("ESPN", db.m(new CategoryModel("1", "Sports"), "", false, 0).get(1).getName());
        // A lowercase search still matches the capitalised name, and a search is combined with the
        // category, so News with sports finds nothing.
        assertEquals("Sky News", db.m(new CategoryModel("all_id", "All"), "news", false, 0).get(0).getName());
        assertTrue(db.m(new CategoryModel("2", "News"), "sports", false, 0).isEmpty());
    }
}
