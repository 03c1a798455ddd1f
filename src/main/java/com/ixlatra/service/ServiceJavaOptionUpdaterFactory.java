/*
 * Chooses, for each OS, the file and entry that hold Java options for the service or the desktop
 * UI, and wraps them in an updater. Mac uses a property-list updater whose default file depends on
 * whether the install is root. Windows and other platforms use a named entry in an ini file or in
 * run.conf. In every branch a system property, one for the service and one for the UI, replaces
 * the default file name when it is set.
 */
package com.ixlatra.service;

import com.renrilin.lang.JavaOptionUpdater;
import com.renrilin.lang.JavaOptionUpdaterMac;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

public class ServiceJavaOptionUpdaterFactory {

    public static JavaOptionUpdater getServiceJavaOptionUpdater(Os os) {
        if (os == Os.Macintosh) {

            String userHome = SystemProperties.getUserHome();
            boolean root = SystemProperties.isRootInstall();

            String defaultLocation;
            // A root install uses the system-wide LaunchDaemons plist; otherwise the plist sits in
            // LaunchAgents under the user's home.
            if (root) {
                defaultLocation = "/Library/LaunchDaemons/com.crashplan.engine.plist";
            } else {
                defaultLocation = userHome + "/Library" + "/LaunchAgents" + "/" + "com.crashplan.engine.plist";
            }

            final String filename = SystemProperties.getOptional("c42.cps.javaOptions", defaultLocation);
            return new JavaOptionUpdaterMac(filename);
        } else if (os == Os.Windows) {
            final String filename = SystemProperties.getOptional("c42.cps.javaOptions", "CrashPlanService.ini");
            return new JavaOptionUpdater("Virtual Machine Parameters", filename);
        } else { // other platforms
            // HARDCODED
            final String filename = SystemProperties.getOptional("c42.cps.javaOptions", "bin/run.conf");
            // On non-Mac, non-Windows platforms the service and the UI share bin/run.conf and are
            // told apart by the SRV_JAVA_OPTS and GUI_JAVA_OPTS entry names.
            return new JavaOptionUpdater("SRV_JAVA_OPTS", filename);
        }
    }

    public static JavaOptionUpdater getGuiJavaOptionUpdater(Os os) {
        if (os == Os.Macintosh) {

            String userHome = SystemProperties.getUserHome();
            boolean root = SystemProperties.isRootInstall();

            String filename;
            // The UI's default plist sits in /Applications for a root install and in the user's
            // own Applications folder otherwise.
            if (root) {
                filename = SystemProperties.getOptional("c42.cpd.javaOptions", "/Applications/CrashPlan.app/Contents/Info.plist");
            } else {
                filename = SystemProperties.getOptional("c42.cpd.javaOptions", userHome + "/Applications/CrashPlan.app/Contents/Info.plist");
            }
            // Unlike the service updater, which is built from a file name alone, the Mac UI
            // updater is given the "VMOptions" entry name.
            return new JavaOptionUpdaterMac("VMOptions", filename);
        } else if (os == Os.Windows) {
            final String filename = SystemProperties.getOptional("c42.cpd.javaOptions", "CrashPlanDesktop.ini");
            return new JavaOptionUpdater("Virtual Machine Parameters", filename);
        } else { // other platforms
            // HARDCODED
            final String filename = SystemProperties.getOptional("c42.cpd.javaOptions", "bin/run.conf");
            return new JavaOptionUpdater("GUI_JAVA_OPTS", filename);
        }
    }
}
