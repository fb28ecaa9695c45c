/*
 * Builds the first avatar URL for a peer from a fixed HTTPS endpoint and checks each redirect
 * target before it is followed.
 */
package com.zenrotro.phonelink;

import java.net.URL;
import java.util.Locale;

final class AvatarFetchPolicy {
    static String initial(String peerId) throws Exception {
        // Only 1–24 ASCII digits are accepted, so the id can be joined into the query without
        // encoding.
        if (peerId == null || !peerId.matches("[0-9]{1,24}")) throw new Exception("AVATAR_PEER_INVALID");
        return "https://api.goofish.com/m/userAvatar.action?id=" + peerId + "&needHttps=1&suffix=_120x120.jpg";
    }

    static String redirect(String currentUrl, String location) throws Exception {
        if (location == null || location.isEmpty() || location.length() > 4096) throw new Exception("AVATAR_REDIRECT_INVALID");
        // A relative Location header is resolved against the URL that returned it.
        URL target = new URL(new URL(currentUrl), location);
        String host = target.getHost().toLowerCase(Locale.ROOT);
        // The target must use https, have no user info or fragment, use the default port or 443,
        // sit under a fixed CDN host suffix and have a non-empty path.
        if (!target.getProtocol().equals("https") || target.getUserInfo() != null || target.getRef() != null
                || (target.getPort() != -1 && target.getPort() != 443) || !host.endsWith(".alicdn.com")
                || target.getPath().isEmpty()) throw new Exception("AVATAR_REDIRECT_INVALID");
        // The raw header is also scanned, rejecting spaces, control characters, DEL and
        // backslashes even where URL parsing accepted them.
        for (int index = 0; index < location.length(); index += 1) {
            char value = location.charAt(index);
            if (value <= ' ' || value == 127 || value == '\\') throw new Exception("AVATAR_REDIRECT_INVALID");
        }
        return target.toString();
    }
}
