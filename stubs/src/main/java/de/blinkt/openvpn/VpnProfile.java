/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn), which no registry serves:
 * a connection profile, with only the members the app and the stand-in's parts use.
 */
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {

    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    /** The config asks for a username and password (auth-user-pass). */
    public boolean mAuthUserPass;

    final UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }
}
