/*
 * Hides file versions in a JFace viewer unless their backup source path contains the given text.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.backup.manifest.FileVersion;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class SearchFilter extends ViewerFilter {
    private final String pattern;

    public SearchFilter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        FileVersion fileVersion = (FileVersion) element;
        // The match is case-insensitive, and an empty pattern matches every element.
        return fileVersion.getBackupFile().getSourcePath().toLowerCase().indexOf(pattern.toLowerCase()) > -1;
    }

}
