/*
 * The entry point ends the JVM at once with exit status 0 and does nothing else.
 */
package com.ixlatra.desktop;

@Deprecated
public class UpgradeUI {

    public static void main(String[] args) {
        System.exit(0);
    }
}
