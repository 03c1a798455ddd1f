/*
 * Exposes three string lists: process names, included paths and excluded paths.
 */
package com.renrilin.detect.openfile;

import java.util.List;

public interface IOpenFileDetectorConfiguration {

    public List<String> getProcessNames();

    public List<String> getIncludedPaths();
    
    public List<String> getExcludedPaths();

}
