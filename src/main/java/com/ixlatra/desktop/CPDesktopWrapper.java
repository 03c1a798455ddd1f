package com.ixlatra.desktop;

/**
 * A thin wrapper that delegates to {@link CPDesktop}.
 */
public class CPDesktopWrapper {

    /**
     * Kept as a separate entry point so launchers can name this class instead of CPDesktop.
     */
    public static void secondaryMain(String[] args) {
        CPDesktop.secondaryMain(args);
    }

    public static void main(String[] args) throws Throwable {
        System.out.println("CPDesktopWrapper.main() called");
        CPDesktop.main(args);
    }
}
