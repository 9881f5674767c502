/*
 * Robolectric tests of the home VPN pill and of the VPN code around the bundled OpenVPN client.
 * They list the panel's configs, refuse to connect while another app's VPN is up, connect, show
 * the connected name, disconnect, and check the status and toast rules behind this. The device
 * side is played by hand: the test builds the LaunchVPN activity and OpenVPNService the app asked
 * for, and adds VPN networks with a chosen owner uid to the shadow ConnectivityManager.
 * GlassVpn.status reads 1 while connecting and 0 when idle, and a state file together with
 * GlassVpnNotice state callbacks decides when connecting ends.
 */
package com.laapkrebrand.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Process;
import android.widget.TextView;

import com.GlassVpn;
import com.GlassVpnNotice;
import com.fenvozo.livestore.activities.HomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.ServerSocket;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;

public class VpnTest extends AppTest {

    /** Plays the device: runs the activity and the service the app asked for. */
    static ServiceController<OpenVPNService> runVpn(Activity from) throws Exception {
        // The app's started intent must target LaunchVPN; the service that activity starts is then
        // created and given one start command, with id 1.
        Intent launch = started(from);
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(LaunchVPN.class, launch).setup().get();
        Intent service = shadowOf(launcher).getNextStartedService();
        return Robolectric.buildService(OpenVPNService.class, service).create().startCommand(0, 1);
    }

    /** A VPN network of the device, owned by the given uid. */
    static Network vpnNetwork(ConnectivityManager cm, int id, int uid) {
        // The owner uid tells the app's own tunnel, with its own uid, apart from another app's
        // VPN, which uses uid + 1.
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        caps.setOwnerUid(uid);
        shadowOf(cm).addNetwork(network, null);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        return network;
    }

    /**
     * Clicks the pill, waits until the latest alert dialog is a new object, and returns its item
     * labels as strings.
     */
    static String[] pickerRows(TextView pill) throws Exception {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pill.performClick();
        await("the VPN picker", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        String[] rows = new String[items.length];
        for (int i = 0; i < rows.length; i++) rows[i] = items[i].toString();
        return rows;
    }

    @Test
    public void thePillConnectsShowsTheVpnAndDisconnects() throws Exception {
        // A listening socket on a free port gives the second config a reachable remote.
        try (ServerSocket remote = new ServerSocket(0)) {
            int closed;
            // A port is taken and released at once, so connecting to it is refused.
            try (ServerSocket s = new ServerSocket(0)) {
                closed = s.getLocalPort();
            }
            // The first config needs a username and password and points at the closed port; the
            // second uses tcp, has a remote line inside its <ca> block, and its real remote is the
            // listening socket.
            write("api/vpn.json", new JSONArray()
                    .put(new JSONObject().put("name", "Home - Berlin")
                            .put("config", "client\nremote 127.0.0.1 " + closed + "\nauth-user-pass\n")
                            .put("username", "ann").put("password", "pw"))
                    .put(new JSONObject().put("name", "Frankfurt Main Gateway - DE")
                            .put("config", "client\nproto tcp\n<ca>\n-----BEGIN CERTIFICATE-----\nremote 10.0.0.1\n</ca>\n"
                                    + "remote 127.0.0.1 " + remote.getLocalPort() + "\n"))
                    .toString());
            HomeActivity home = signIn();
            ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network other = vpnNetwork(cm, 1, Process.myUid() + 1);
            TextView pill = (TextView) home.findViewById(R.id.ly_vpn);
            assertEquals("VPN", pill.getText().toString());
            assertArrayEquals(new String[] {"Home - Berlin", "Frankfurt Main Gateway - DE"}, pickerRows(pill));
            // The configs are still listed, but another app's VPN gets a toast asking for it to be
            // turned off first.
            assertEquals("Another VPN app is active: turn it off first.", ShadowToast.getTextOfLatestToast());
            shadowOf(cm).removeNetwork(other);

            // a remote that refuses: the attempt ends at once
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // Two seconds after the pick, the pill reads Connecting...
            idleFor(2000);
            assertEquals("Connecting...", pill.getText().toString());
            runVpn(home);
            // The refused remote ends the attempt, and the pill goes back to VPN.
            await("the refusal", () -> ShadowToast.showedToast("VPN disconnected"));
            idleFor(2000);
            assertEquals("VPN", pill.getText().toString());

            pickerRows(pill);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            ServiceController<OpenVPNService> vpn = runVpn(home);
            await("the connection", () -> "VPN connected".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(ShadowToast.showedToast("VPN: Authenticating..."));

            // The tunnel is owned by the app's uid, so the pill shows the config name cut short
            // with an ellipsis and the connected background.
            Network tunnel = vpnNetwork(cm, 7, Process.myUid());
            idleFor(2000);
            assertEquals("Frankfurt Main\u2026", pill.getText().toString());
            assertEquals(R.drawable.glass_vpn_connected_bg, shadowOf(pill.getBackground()).getCreatedFromResId());

            // While connected the picker gets a third row, Disconnect.
            assertEquals("Disconnect", pickerRows(pill)[2]);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            Intent stop = shadowOf(home).getNextStartedService();
            assertEquals(OpenVPNService.DISCONNECT_VPN, stop.getAction());
            // The stop intent is delivered as start id 2, and the service must stop itself.
            vpn.withIntent(stop).startCommand(0, 2);
            assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
            shadowOf(cm).removeNetwork(tunnel);
            await("the exit", () -> "VPN disconnected".equals(ShadowToast.getTextOfLatestToast()));
            idleFor(2000);
            assertEquals("VPN", pill.getText().toString());
        }
    }

    @Test
    public void aConfigThatCanNotStartStartsNothing() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // A config that needs a password gets an empty one, so it fails with a toast.
        GlassVpn.connect(c, "Bare", "client\nremote 127.0.0.1 1194\nauth-user-pass\n", "ann", "");
        assertEquals("VPN: Authentication failed", ShadowToast.getTextOfLatestToast());
        // A config with no remote leaves the status at 0 and starts no activity.
        GlassVpn.connect(c, "No remote", "client\nproto udp\n", "", "");
        assertEquals(0, GlassVpn.status(c));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        try {
            // The parser itself rejects a config without a remote by throwing ConfigParseError.
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(new StringReader("client\nproto udp\n"));
            parser.convertProfile();
            throw new AssertionError("a config without remote parsed");
        } catch (ConfigParser.ConfigParseError expected) {
        }
    }

    @Test
    public void statusEndsConnectingOnAFreshTerminalStateOrAfter30Seconds() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        GlassVpn.connect(c, "Home", "remote 127.0.0.1 1194\n", "", "");
        // Right after connect the status is 1, connecting.
        assertEquals(1, GlassVpn.status(c));
        File state = new File(c.getFilesDir(), "glass_vpn_state");
        // The state file line is a state, a bar, and a time in milliseconds; a NOPROCESS from a
        // minute ago is older than the connect and does not end connecting.
        try (FileWriter w = new FileWriter(state)) {
            w.write("NOPROCESS|" + (System.currentTimeMillis() - 60000));
        }
        assertEquals(1, GlassVpn.status(c));
        // A fresh terminal state reported through the notice ends connecting.
        GlassVpnNotice.onState("NOPROCESS", "LEVEL_NOTCONNECTED");
        assertEquals(0, GlassVpn.status(c));

        GlassVpn.connect(c, "Home", "remote 127.0.0.1 1194\n", "", "");
        set("com.GlassVpn", "sConnectAt", System.currentTimeMillis() - 31000);
        assertEquals(0, GlassVpn.status(c));
    }

    @Test
    public void noticesSkipRepeatsAndTheExitAfterAnAuthFailure() {
        for (String state : new String[] {"RESOLVE", "AUTH", "GET_CONFIG", "AUTH_FAILED", "EXITING", "WAIT", "CONNECTED", "NOPROCESS"}) {
            // Eight states in a row, repeats and transient ones among them.
            GlassVpnNotice.onState(state, "");
        }
        idleFor(0);
        // Only four toasts result: authenticating, authentication failed, and finally disconnected
        // among them; no reconnecting toast appears.
        assertEquals(4, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("VPN: Authenticating..."));
        assertTrue(ShadowToast.showedToast("VPN: Authentication failed"));
        assertEquals("VPN disconnected", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast("VPN: Reconnecting..."));
    }
}
