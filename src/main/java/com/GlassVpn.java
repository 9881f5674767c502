package com;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.regex.Pattern;

/**
 * OpenVPN control for Glass. Connects through a temporary VpnProfile
 * built from the config text and the given credentials.
 *
 * We keep a single global "connecting" flag, cleared as soon as the
 * tunnel is up or when a failed/disconnected state is reported through
 * GlassVpnNotice's state file, with a 30 s watchdog so we can never be
 * stuck "Connecting..." forever.
 */
public class GlassVpn {

    static long sConnectAt;
    static boolean sConnecting;
    static String sName;

    // Matches a bare "auth-user-pass" directive, as opposed to none at
    // all or the inline "<auth-user-pass>" block which already carries
    // credentials.
    static final Pattern NEEDS_LOGIN =
            Pattern.compile("(?m)^\\s*auth-user-pass\\s*$");

    /** Connect to a VPN. If the config needs a username/password
     *  and none was provided here, it fails fast with a toast. */
    public static void connect(Context context, String name, String content, String username, String password) {
        // The name is stored even when login fails below, so label() reflects the latest request.
        sName = name;
        // A blank username or an empty password counts as missing credentials. Failure is reported
        // only when the config has a bare auth-user-pass line and no inline block.
        if (((username == null || username.trim().isEmpty()) || (password == null || password.isEmpty()))
                && content != null
                && NEEDS_LOGIN.matcher(content).find()
                && !content.contains("<auth-user-pass>")) {
            sConnecting = false;
            Toast.makeText(context, "VPN: Authentication failed", Toast.LENGTH_SHORT).show();
            return;
        }
        sConnecting = true;
        // This start time filters out stale lines in the state file and is the base for the
        // 30-second watchdog in status().
        sConnectAt = System.currentTimeMillis();
        try {
            ConfigParser cp = new ConfigParser();
            cp.parseConfig(new StringReader(content));
            VpnProfile vp = cp.convertProfile();
            vp.mName = name;
            vp.mUsername = username;
            vp.mPassword = password;
            // The profile is temporary, so nothing is added to the saved list; LaunchVPN locates
            // it through the UUID extra.
            ProfileManager.setTemporaryProfile(context, vp);
            Intent intent = new Intent(context, LaunchVPN.class);
            intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vp.getUUIDString());
            intent.putExtra("de.blinkt.openvpn.startReason", "Glass VPN");
            intent.setAction(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // A parse or launch error clears the flag at once, so the indicator never shows
            // "Connecting..." for that failed attempt.
            sConnecting = false;
            Log.e("GlassVpn", e.toString());
        }
    }

    public static void disconnect(Context context) {
        // Cleared before the service call, so status() stops reporting connecting even if the
        // intent cannot be delivered.
        sConnecting = false;
        sName = null;
        try {
            Intent intent = new Intent(context, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            context.startService(intent);
        } catch (Exception e) {}
    }

    /** Whether a network carrying TRANSPORT_VPN is up. On API 29+ it
     *  must be owned by this app; below that ownership can't be
     *  checked, so any VPN transport counts. */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        try {
            Network[] nets = cm.getAllNetworks();
            for (Network net : nets) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    // Before API 29 getOwnerUid is unavailable, so the first VPN network found
                    // counts as ours.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        return true;
                    }
                    if (caps.getOwnerUid() == android.os.Process.myUid()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /** A VPN already active that ISN'T ours (another app's tun). */
    public static boolean otherVpnActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // On API < 29 we can't verify a VPN is ours, so assume no
        // "other" VPN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        try {
            Network[] nets = cm.getAllNetworks();
            for (Network net : nets) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && caps.getOwnerUid() != android.os.Process.myUid()) {
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /** Short label for the VPN: the part of its name before " - ",
     *  clamped to 16 chars with an ellipsis. */
    public static String label() {
        String n = sName;
        if (n == null || n.trim().isEmpty()) return "VPN";
        n = n.trim();
        // dash > 0 keeps a name that begins with " - " intact. For example, "Home - Berlin"
        // becomes "Home".
        int dash = n.indexOf(" - ");
        if (dash > 0) n = n.substring(0, dash).trim();
        // Names over 16 characters become 15 characters plus the ellipsis. Trimming can make the
        // result shorter.
        if (n.length() > 16) n = n.substring(0, 15).trim() + "\u2026"; // 15 chars + ellipsis
        return n;
    }

    /** 0 = disconnected, 1 = connecting, 2 = connected. */
    public static int status(Context context) {
        if (isConnected(context)) {
            // Connected takes priority over the connecting flag and clears it.
            sConnecting = false;
            return 2;
        }
        if (sConnecting) {
            // Stays connecting for at most 30000 ms after connect(), or until gaveUp() sees a
            // terminal state for this attempt.
            if (System.currentTimeMillis() - sConnectAt < 30000 && !gaveUp(context)) return 1;
            sConnecting = false; // watchdog / terminal state
        }
        return 0;
    }

    /** True once the state file reports a terminal state (auth
     *  failure, exit) written after the current attempt began. */
    static boolean gaveUp(Context context) {
        try {
            File f = new File(context.getFilesDir(), GlassVpnNotice.STATE_FILE);
            // The mtime check skips reading a file left over from an earlier attempt.
            if (!f.exists() || f.lastModified() < sConnectAt) return false;
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line = br.readLine();
            br.close();
            if (line == null) return false;
            String[] p = line.split("\\|");
            // A line without a timestamp gives 0, which is always older than the attempt, so it
            // never ends it.
            long at = p.length > 1 ? Long.parseLong(p[1]) : 0;
            if (at < sConnectAt) return false;
            String s = p[0];
            // CONNECTED handled separately; terminal failures give up.
            return s.equals("AUTH_FAILED") || s.equals("EXITING") || s.equals("NOPROCESS");
        } catch (Exception e) {
            return false;
        }
    }
}
