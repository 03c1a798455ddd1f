/*
 * Rewrites a URL to https, keeping the host and the file part. Port 80 becomes 443, ports ending
 * in 80 gain 5, and other ports are kept. Empty input is returned unchanged, and unparsable input
 * throws IllegalArgumentException.
 */
package com.ixlatra.service.peer;

import com.renrilin.utils.LangUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtil {

    public static String toSecureUrl(String url) {
        if (!LangUtils.hasValue(url)) {
            return url;
        }
        URL parsedUrl;
        try {
            parsedUrl = new URL(url);
        }
        catch (MalformedURLException e) {
            throw new IllegalArgumentException("Error parsing url " + url, e);
        }
        // getPort is -1 when the URL has no explicit port; -1 % 100 is -1, so the port stays -1
        // and the https URL also carries no port.
        int urlPort = parsedUrl.getPort();
        int securePort;
        if (urlPort == 80) {
            // standard http port, so move to standard https port
            securePort = 443;
        }
        else if (urlPort % 100 == 80) {
            // e.g. 8080 moves to 8085
            securePort = urlPort + 5;
        }
        else {
            securePort = urlPort;
        }
        try {
            return new URL("https", parsedUrl.getHost(), securePort, parsedUrl.getFile()).toString();
        }
        catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

}
