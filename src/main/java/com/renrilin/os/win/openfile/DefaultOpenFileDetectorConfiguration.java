package com.renrilin.os.win.openfile;

import com.renrilin.detect.openfile.IOpenFileDetectorConfiguration;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Watches the files of the user's home folder opened by web browsers, leaving out the browsers'
 * own application data.
 */
public class DefaultOpenFileDetectorConfiguration implements IOpenFileDetectorConfiguration {

    private static final List<String> PROCESS_NAMES = Collections.unmodifiableList(Arrays.asList(
            "chrome.exe", "firefox.exe", "iexplore.exe", "msedge.exe"));

    private final String homeDir;

    public DefaultOpenFileDetectorConfiguration(String homeDir) {
        this.homeDir = homeDir;
    }

    @Override
    public List<String> getProcessNames() {
        return PROCESS_NAMES;
    }

    @Override
    public List<String> getIncludedPaths() {
        return Collections.singletonList(homeDir);
    }

    @Override
    public List<String> getExcludedPaths() {
        return Collections.singletonList(homeDir + File.separator + "AppData");
    }
}
