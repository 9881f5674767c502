/*
 * Stand-in for the OpenVPN for Android library's service. It reports the states a connection goes
 * through to com.GlassVpnNotice: RESOLVE, WAIT, AUTH and CONNECTED once a TCP connection to the
 * profile's remote opens, NOPROCESS when it can't, AUTH_FAILED without credentials, EXITING on
 * disconnect. The tunnel itself belongs to the device and is not rebuilt.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.GlassVpnNotice;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {

    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";

    static volatile Socket link;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            close();
            GlassVpnNotice.onState("EXITING", "LEVEL_NOTCONNECTED");
            stopSelf();
            return START_NOT_STICKY;
        }
        final VpnProfile profile = intent == null ? null
                : ProfileManager.get(this, intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(profile);
            }
        }, "openvpn").start();
        return START_NOT_STICKY;
    }

    static void connect(VpnProfile profile) {
        close();
        Socket socket = new Socket();
        try {
            GlassVpnNotice.onState("RESOLVE", "LEVEL_CONNECTING_NO_SERVER_REPLY_YET");
            InetAddress address = InetAddress.getByName(profile.mServerName);
            GlassVpnNotice.onState("WAIT", "LEVEL_CONNECTING_NO_SERVER_REPLY_YET");
            Log.i("OpenVPN", "Connecting to " + address + ":" + profile.mServerPort
                    + (profile.mUseUdp ? " (udp)" : " (tcp)"));
            // A TCP socket is opened even when mUseUdp is true, so a UDP-only server ends in
            // NOPROCESS here, and no tunnel or traffic follows CONNECTED.
            socket.connect(new InetSocketAddress(address, Integer.parseInt(profile.mServerPort)), 10000);
            GlassVpnNotice.onState("AUTH", "LEVEL_CONNECTING_SERVER_REPLIED");
            // Credentials never reach the server: any non-empty username passes, where a real
            // OpenVPN server checks them.
            if (profile.mAuthUserPass && (profile.mUsername == null || profile.mUsername.isEmpty())) {
                socket.close();
                GlassVpnNotice.onState("AUTH_FAILED", "LEVEL_AUTH_FAILED");
                return;
            }
            link = socket;
            GlassVpnNotice.onState("CONNECTED", "LEVEL_CONNECTED");
        } catch (Exception e) {
            Log.i("OpenVPN", "Connection failed: " + e);
            try { socket.close(); } catch (Exception ignored) {}
            GlassVpnNotice.onState("NOPROCESS", "LEVEL_NOTCONNECTED");
        }
    }

    static void close() {
        Socket s = link;
        link = null;
        if (s != null) {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
