package com.renrilin.swt.tree;

/**
 * Adds check state to a tree node. It holds checked and grayed, which CheckboxTreeViewer sets from
 * the children, and a previous-state pair used only on Macintosh to compare an item's new check
 * state with the one shown before.
 */
public abstract class CheckedTreeNode<T extends CheckedTreeNode<T>> extends TreeNode<T> {

    private boolean checked = false;

    private boolean grayed = false;

    private boolean previouslyChecked = false;

    private boolean previouslyGrayed = false;

    public CheckedTreeNode(T parent) {
        super(parent);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setGrayed(boolean grayed) {
        this.grayed = grayed;
    }

    public boolean isGrayed() {
        return grayed;
    }

    /// Used on Macintosh to reset the check state
    public void setPreviouslyChecked(boolean previouslyChecked) {
        this.previouslyChecked = previouslyChecked;
    }

    public boolean isPreviouslyChecked() {
        return previouslyChecked;
    }

    /// Used on Macintosh to reset the grayed state
    public void setPreviouslyGrayed(boolean previouslyGrayed) {
        this.previouslyGrayed = previouslyGrayed;
    }

    public boolean isPreviouslyGrayed() {
        return previouslyGrayed;
    }

    @Override
    public String toStringName() {
        String children = "";
        if (isChildren()) {

            children = "[";
            if (!isChildrenLoaded()) {
                children += "loading";

            } else if (getChildren() != null) {
                children += getChildren().size();

            } else {
                children += "none";
            }
            children += "]";
        }

        // The prefix is + when checked, * when grayed but not checked, and - otherwise; e.g. a
        // checked node docs with 3 loaded children prints +docs[3], and one whose children are not
        // loaded prints +docs[loading].
        String sel = (isChecked() ? "+" : (isGrayed() ? "*" : "-"));
        return sel + getName() + children;
    }
}
