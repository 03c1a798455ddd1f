/*
 * Holds a directory tree that arrives in batches and serves it to a JFace tree viewer. all maps
 * each compare path to its RemotePath, and childMap maps a parent's compare path to its sorted
 * children. Each childMap key has three states that drive lazy loading: absent means never
 * requested, a null value means loading, and a list means loaded. Until a child list exists, the
 * tree gets a LoadingNode placeholder row, and hasChildren answers true so the row stays
 * expandable.
 */
package com.ixlatra.desktop.components.tree;

import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class RemoteDirectoryContentProvider implements ITreeContentProvider {

    private List<RemotePath> roots;
    private final Map<String, RemotePath> all = new HashMap<String, RemotePath>();
    final private Map<String, List<RemotePath>> childMap = new HashMap<String, List<RemotePath>>();

    RemoteDirectoryContentProvider() {
    }

    public void clear() {
        // Null roots makes getElements show the loading placeholder again.
        roots = null;
        all.clear();
        childMap.clear();
    }

    public void addRemotePath(List<RemotePath> paths) {
        if (roots == null) {
            roots = new ArrayList<RemotePath>();
        }
        List<List<RemotePath>> listsToSort = new ArrayList<List<RemotePath>>();
        for (RemotePath p : paths) {
            String key = p.getComparePath();
            String parent = p.getParentPath();
            all.put(key, p);
            if (p.isVolume()) {
                roots.add(p);
            } else {
                // A parent marked as loading maps to null, so a fresh list replaces its marker
                // here.
                List<RemotePath> children = childMap.get(parent);
                if (children == null) {
                    children = new ArrayList<RemotePath>();
                    childMap.put(parent, children);
                }
                children.add(p);
                // A list touched by several paths is queued, and later sorted, once per path. The
                // roots list is queued only once, after the loop.
                listsToSort.add(children);
            }
        }
        listsToSort.add(roots); // add this once.
        for (List<RemotePath> list : listsToSort) {
            Collections.sort(list);
        }
    }

    public RemotePath getRemotePath(String path) {
        return all.get(path);
    }

    public Object[] getElements(Object item) {
        if (roots == null) {
            return new Object[] { new LoadingNode(null) };
        }
        return roots.toArray();
    }

    public Object[] getChildren(Object item) {
        if (item instanceof LoadingNode) {
            return new Object[0];
        }
        RemotePath path = (RemotePath) item;
        List<RemotePath> children = childMap.get(path.getComparePath());
        if (children != null) {
            Collections.sort(children);
            return children.toArray();
        }
        // Covers both never-requested and still-loading directories.
        return new Object[] { new LoadingNode(null) };
    }

    public Object getParent(Object item) {
        if (item instanceof LoadingNode) {
            LoadingNode loading = (LoadingNode) item;
            return loading.getParent();
        }
        RemotePath path = (RemotePath) item;
        String parent = path.getParentPath();
        // Returns null when the parent has not yet arrived in any batch.
        if (parent != null) {
            RemotePath parentPath = all.get(parent);
            return parentPath;
        }
        return null;
    }

    public boolean hasChildren(Object item) {
        if (item instanceof LoadingNode) {
            return false;
        }
        RemotePath path = (RemotePath) item;
        List<RemotePath> children = childMap.get(path.getComparePath());
        if (children != null) {
            return !children.isEmpty();
        }
        return true; // not loaded yet
    }

    public boolean isLoadingChildren(Object item) {
        assert item instanceof RemotePath;
        String path = ((RemotePath) item).getComparePath();
        List<RemotePath> children = childMap.get(path);
        return childMap.containsKey(path) && children == null;
    }

    public void setLoadingChildren(Object item) {
        assert item instanceof RemotePath;
        RemotePath path = (RemotePath) item;
        String key = path.getComparePath();
        // Null marks the directory as loading and drops any child list already held for it.
        childMap.put(key, null);
    }

    public void setChildrenLoaded(String path) {
        // Paths never received are ignored. An existing child list is kept, while a missing or
        // loading one becomes an empty list, so a directory with no children turns into a leaf.
        if (all.containsKey(path)) {
            List<RemotePath> children = childMap.get(path);
            if (children == null) {
                children = new ArrayList<RemotePath>();
                childMap.put(path, children);
            }
        }
    }

    public boolean isChildrenLoaded(Object item) {
        assert item instanceof RemotePath;
        String path = ((RemotePath) item).getComparePath();
        List<RemotePath> children = childMap.get(path);
        return childMap.containsKey(path) && children != null;
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
