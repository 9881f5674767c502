/*
 * Stand-in for the OpenVPN for Android library's launcher activity: it finds the profile by the
 * UUID extra and starts OpenVPNService with it. The VPN permission prompt belongs to the device
 * and is not rebuilt.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        if (ProfileManager.get(this, uuid) != null) {
            startService(new Intent(this, OpenVPNService.class).putExtra(EXTRA_KEY, uuid));
        }
        finish();
    }
}
