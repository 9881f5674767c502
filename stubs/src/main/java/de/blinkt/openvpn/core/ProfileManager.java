/*
 * Stand-in for the OpenVPN for Android library's profile store; it keeps the temporary profile.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    static VpnProfile tmpProfile;

    public static void setTemporaryProfile(Context context, VpnProfile profile) {
        tmpProfile = profile;
    }

    public static VpnProfile get(Context context, String uuid) {
        VpnProfile p = tmpProfile;
        return p != null && p.getUUIDString().equals(uuid) ? p : null;
    }
}
