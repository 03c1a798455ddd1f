package com.renrilin.lang;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads classes from a directory that is not on the class path, such as a downloaded upgrade:
 * from the directory itself and from each jar in it.
 */
public class DynamicClassLoader extends URLClassLoader {

    public DynamicClassLoader(File dir) throws MalformedURLException {
        super(getUrls(dir), DynamicClassLoader.class.getClassLoader());
    }

    private static URL[] getUrls(File dir) throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        urls.add(dir.toURI().toURL());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
                    urls.add(file.toURI().toURL());
                }
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }
}
