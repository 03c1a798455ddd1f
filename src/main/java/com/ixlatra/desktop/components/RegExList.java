/*
 * Shows an editable list of exclusion patterns in a scrolling area, one row per pattern, each with
 * a minus button that removes it. The patterns live in two insertion-ordered sets, escaped
 * suffixes and raw regular expressions. value holds a clone of the model last applied; isModified
 * compares the sets against it, and update decides whether an incoming model replaces the user's
 * edits. Every change runs updatePatterns, which rebuilds all rows from the sets and then notifies
 * the ModifyListeners. getValue turns the sets back into a PatternList, suffixes first and regexes
 * after.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PatternList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class RegExList extends ScrolledComposite {

    /**
     * Single-column content of the scroller. Its children are disposed and rebuilt on every
     * updatePatterns.
     */
    private final Composite patterns;

    /**
     * Baseline for isModified. setValue replaces it with a clone, so the caller's object is not
     * the one stored.
     */
    private IPatternList value = new PatternList();

    /**
     * Suffix patterns, kept in escaped form. The set drops duplicates and keeps insertion order
     * for display.
     */
    private final Set<String> suffixList = new LinkedHashSet<String>();

    private final Set<String> regexList = new LinkedHashSet<String>();

    /**
     * Minus buttons of the current rows, kept so that setEnabled can hide them. The list is
     * cleared and refilled on each rebuild.
     */
    private final List<ImageButton> buttons = new ArrayList<ImageButton>();

    private final List<ModifyListener> listeners = new ArrayList<ModifyListener>();

    public RegExList(Composite parent) {
        super(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        setBackground(CPColor.BACKGROUND);
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        setExpandHorizontal(true);
        setExpandVertical(true);

        patterns = new Composite(this, SWT.NONE);
        setContent(patterns);

        GridLayoutBuilder.create(patterns).columns(1).margin(0, 0).spacing(0, 0);
    }

    public void addModifyListener(ModifyListener listener) {
        listeners.add(listener);
    }

    public void removeModifyListener(ModifyListener listener) {
        listeners.remove(listener);
    }

    public boolean isModified() {
        // A count mismatch is enough on its own. With equal counts, any model pattern missing from
        // both sets means the list was edited.
        if (value.size() != size()) {
            return true;
        }
        final List<String> excludeList = value.getPatternStrings();
        for (String exclude : excludeList) {
            if (!suffixList.contains(exclude) && !regexList.contains(exclude)) {
                return true;
            }
        }
        return false;
    }

    public PatternList getValue() {
        // Starts from a clone of the stored model, empties it, and refills it from the sets. The
        // cast requires the stored model to be a PatternList.
        PatternList clone = (PatternList) this.value.clone();
        clone.clear();
        for (String exclude : suffixList) {
            clone.addPattern(exclude);
        }
        for (String exclude : regexList) {
            clone.addPattern(exclude);
        }
        return clone;
    }

    public boolean update(boolean force, IPatternList model) {
        if (model == null) {
            return false;
        }
        // With local edits, the model is applied only when forced or when it equals the stored
        // baseline. true is returned only for a conflict: not forced, and the model differs from
        // both the baseline and the edited list. Without edits, the model is always applied and
        // false is returned.
        if (isModified()) {
            if (force || value.equals(model)) {
                setValue(model);
            }
            return !force && !this.value.equals(model) && !getValue().equals(model);
        } else {
            setValue(model);
            return false;
        }
    }

    private void setValue(IPatternList model) {
        this.value = (IPatternList) model.clone();
        // Compares the sets against the new baseline. When they already match, the rows stay as
        // they are and no ModifyEvent is sent.
        if (isModified()) {
            suffixList.clear();
            regexList.clear();
            final List<String> excludeList = this.value.getPatternStrings();
            for (String exclude : excludeList) {
                // Escaped strings go to the suffix set, the same set that add uses for non-regex
                // input.
                if (PatternList.isEscaped(exclude)) {
                    suffixList.add(exclude);
                } else {
                    regexList.add(exclude);
                }
            }
            updatePatterns();
        }
    }

    public void add(String exclude, boolean regex) {
        if (regex) {
            // Regex
            regexList.add(exclude);
        } else {
            // Suffix escape
            exclude = PatternList.escape(exclude);
            suffixList.add(exclude);
        }
        // Rebuilds and notifies even when the set already held the pattern.
        updatePatterns();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (ImageButton b : buttons) {
            // include(enabled) sets whether each button takes part in the grid layout, in step
            // with its visibility.
            GridLayoutDataBuilder.create(b).include(enabled);
            b.setVisible(enabled);
        }
    }

    public int size() {
        return suffixList.size() + regexList.size();
    }

    public boolean isEmpty() {
        return suffixList.isEmpty() && regexList.isEmpty();
    }

    private void updatePatterns() {
        final Control[] children = patterns.getChildren();
        // Drops every existing row. The rows are rebuilt from scratch, suffixes first, then
        // regexes.
        for (Control c : children) {
            c.dispose();
        }
        buttons.clear();

        final RegExList self = this;

        for (final String suffix : suffixList) {
            AppComposite c = new AppComposite(patterns);
            CPGridFormBuilder form = new CPGridFormBuilder(c);
            form.layout().columns(2).margin(0, 0).margin(2, 2, -1, 0);
            GridLayoutDataBuilder.create(form).fill(true, false);

            ImageButton btn = form.createImageButton("button_minus");
            GridLayoutDataBuilder.create(btn).align(SWT.LEFT, SWT.CENTER);
            btn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent event) {
                    if (event.widget instanceof Control) {
                        // Each listener captures its own pattern string, so removal works by value
                        // across both sets.
                        self.removeExclude(suffix);
                    }
                }
            });
            buttons.add(btn);

            // The label shows the unescaped form, while the escaped string stays the key used for
            // removal.
            final String pretty = PatternList.unescape(suffix);

            Label lbl = new Label(c, SWT.NONE);
            lbl.setText(pretty);
            lbl.setFont(CPFont.DEFAULT);
            GridLayoutDataBuilder.create(lbl).align(SWT.LEFT, SWT.CENTER).fill(true, false);
        }

        for (final String regex : regexList) {
            AppComposite c = new AppComposite(patterns);
            CPGridFormBuilder form = new CPGridFormBuilder(c);
            form.layout().columns(2).margin(0, 0).margin(2, 2, -1, 0);
            GridLayoutDataBuilder.create(form).fill(true, false);

            ImageButton btn = form.createImageButton("button_minus");
            GridLayoutDataBuilder.create(btn).align(SWT.LEFT, SWT.CENTER);
            btn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent event) {
                    if (event.widget instanceof Control) {
                        self.removeExclude(regex);
                    }
                }
            });
            buttons.add(btn);

            Label lbl = new Label(c, SWT.NONE);
            lbl.setText(regex);
            lbl.setFont(CPFont.DEFAULT);
            GridLayoutDataBuilder.create(lbl).align(SWT.LEFT, SWT.CENTER).fill(true, false);
        }
        // The minimum size lets the ScrolledComposite show scrollbars once the rows exceed the
        // visible area.
        setMinSize(patterns.computeSize(-1, -1));
        setEnabled(isEnabled()); // needed to enable/disable the delete buttons added above
        patterns.layout();

        // The event's widget is this list. It is sent after every rebuild, including those from
        // add, removal and setValue.
        Event e = new Event();
        e.widget = this;
        ModifyEvent me = new ModifyEvent(e);
        for (ModifyListener l : listeners) {
            l.modifyText(me);
        }
    }

    private void removeExclude(String exclude) {
        // When LangUtils.hasValue rejects the string, nothing is removed and no rebuild or
        // notification happens.
        if (!LangUtils.hasValue(exclude)) {
            return;
        }
        suffixList.remove(exclude);
        regexList.remove(exclude);
        updatePatterns();
    }

}
