/*
 * Stand-in for the OpenVPN for Android library's config parser. It reads the directives the app's
 * configs use (remote, port, proto, auth-user-pass) and the inline <tag> blocks.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** Directive -> the arguments of each of its lines. */
    final Map<String, List<List<String>>> options = new HashMap<String, List<List<String>>>();
    /** Inline block tag -> its text. */
    final Map<String, String> inline = new HashMap<String, String>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#") || t.startsWith(";")) continue;
            if (t.matches("<[\\w-]+>")) {
                String tag = t.substring(1, t.length() - 1);
                StringBuilder body = new StringBuilder();
                String inner;
                while ((inner = br.readLine()) != null && !inner.trim().equals("</" + tag + ">")) {
                    body.append(inner).append('\n');
                }
                if (inner == null) throw new ConfigParseError("No closing </" + tag + ">");
                inline.put(tag, body.toString());
                continue;
            }
            // Words split on whitespace only, so a quoted argument containing spaces becomes
            // several words, unlike OpenVPN's own config syntax, which honours quotes.
            List<String> words = Arrays.asList(t.split("\\s+"));
            List<List<String>> lines = options.get(words.get(0));
            if (lines == null) options.put(words.get(0), lines = new ArrayList<List<String>>());
            lines.add(words.subList(1, words.size()));
        }
    }

    /** The profile of the parsed config: its first remote, protocol and credentials. */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = first("remote");
        if (remote == null || remote.isEmpty()) throw new ConfigParseError("No remote in the config");
        VpnProfile vp = new VpnProfile();
        vp.mServerName = remote.get(0);
        List<String> port = first("port");
        if (remote.size() > 1) vp.mServerPort = remote.get(1);
        else if (port != null && !port.isEmpty()) vp.mServerPort = port.get(0);
        List<String> proto = first("proto");
        String p = remote.size() > 2 ? remote.get(2) : proto != null && !proto.isEmpty() ? proto.get(0) : "udp";
        vp.mUseUdp = !p.startsWith("tcp");
        String userPass = inline.get("auth-user-pass");
        vp.mAuthUserPass = options.containsKey("auth-user-pass") || userPass != null;
        if (userPass != null) {
            String[] creds = userPass.split("\n");
            vp.mUsername = creds[0].trim();
            vp.mPassword = creds.length > 1 ? creds[1].trim() : "";
        }
        return vp;
    }

    List<String> first(String directive) {
        List<List<String>> lines = options.get(directive);
        return lines == null ? null : lines.get(0);
    }
}
