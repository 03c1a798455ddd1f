/*
 * A combo box for choosing an upload bandwidth limit from preset rates, an unlimited entry or a
 * custom value entered in a dialog. optionValues holds the rate in KBps for each combo index, and
 * the two lists must stay index-aligned. Programmatic changes go through setRate with ignoreEvents
 * raised, so they do not re-enter the modify handler. A user selection fires SWT.Modify on this
 * composite, and registered modify listeners can then call getRate.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.CPText;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

public class BandwidthSelector extends AppComposite {
    private static final Logger log = LoggerFactory.getLogger(BandwidthSelector.class);

    public final static int UNLIMITED_BANDWIDTH = 0;
    public final static int CUSTOM_BANDWIDTH = -42;
    private final static int MIN_CUSTOM_BANDWIDTH = 1;

    private static final float DEFAULT_RATE = 37.5f;

    /**
     * Rates are in KBps, and each entry lines up with one label. For example, 12.5 KBps × 8 = 100
     * kbps and 37.5 × 8 = 300 kbps. CUSTOM_BANDWIDTH marks the "other" entry, and 0 means
     * unlimited.
     */
    private static final float[] DEFAULT_RATES = { UNLIMITED_BANDWIDTH, 12.5f, 25f, DEFAULT_RATE, 128f, 256f,
            CUSTOM_BANDWIDTH };
    private static final String KBPS = "kbps";

    /**
     * The leading and trailing commas let none + RATE_LABELS + other split into seven labels,
     * matching the seven DEFAULT_RATES.
     */
    private static final String RATE_LABELS = ",100 " + KBPS + ",200 " + KBPS + ",300 " + KBPS + ",1 Mbps," + "2 Mbps,";

    private final List<Float> optionValues = new ArrayList<Float>();
    private final Combo bandwidthLimitCombo;
    private Float lastRate = null;
    /**
     * While true, the combo's modify handler returns at once. This stops select() calls made by
     * code from opening the custom dialog or notifying listeners.
     */
    private boolean ignoreEvents = false;

    /**
     * Create the selector in the parent.
     */
    public BandwidthSelector(Composite parent, Font font, ControlChangeListener listener, final String name) {
        super(parent, null, 0);
        final BandwidthSelector self = this;
        ignoreEvents = true;
        for (float value : DEFAULT_RATES) {
            optionValues.add(value);
        }
        final CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().columns(3).margin(0, 0);
        // Build the filter for the custom modal
        final TextFilter filter = new TextFilter();
        filter.setMinNum(MIN_CUSTOM_BANDWIDTH).setMaxNum(9999999);
        String none = CPText.getString("Settings.Network.bandwidthSelector.none");
        String other = CPText.getString("Settings.Network.bandwidthSelector.other");
        String defaultRateLabels = none + RATE_LABELS + other;

        this.bandwidthLimitCombo = form.createCombo();
        String[] rows = defaultRateLabels.split("[,]");
        // Empty labels are skipped, so an empty localized "none" or "other" string would shift the
        // labels out of line with optionValues.
        for (String row : rows)
            if (LangUtils.hasValue(row)) {
                this.bandwidthLimitCombo.add(row);
            }
        if (rows.length > 0) {
            this.bandwidthLimitCombo.setVisibleItemCount(rows.length);
        }
        this.bandwidthLimitCombo.select(0);
        this.bandwidthLimitCombo.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                if (self.ignoreEvents) {
                    return;
                }
                int selectedIndex = self.bandwidthLimitCombo.getSelectionIndex();
                if (selectedIndex >= 0) {
                    float selectedValue = self.optionValues.get(selectedIndex);
                    // Choosing "other" opens the dialog. The dialog's filter limits input to 1
                    // through 9999999.
                    if (selectedValue == BandwidthSelector.CUSTOM_BANDWIDTH) {
                        // Allow the user to set a custom value.
                        CPInputDialog dlg = new CPInputDialog(self.getShell());
                        dlg.setName(name).setPostfix(KBPS).setFilter(filter);
                        dlg.open();
                        String kbps = dlg.getResult();
                        // setCustomRate() will log errors for us
                        self.setCustomRate(kbps);
                    }
                    // Listeners are notified after any custom rate is applied, so getRate then
                    // returns a real rate and never CUSTOM_BANDWIDTH.
                    self.notifyListeners(SWT.Modify, new Event());
                }
            }
        });
        // The initial selection is the 300 kbps entry. ignoreEvents is still true here, but
        // setRate clears it in its finally block before the constructor ends.
        this.setRate(DEFAULT_RATE);
        if (listener != null) {
            this.addModifyListener(listener);
        }
        this.ignoreEvents = false;
    }

    /**
     * Set a custom rate in kbps.
     * 
     * @param resultInKbps
     */
    private void setCustomRate(String resultInKbps) {
        if (!LangUtils.hasValue(resultInKbps)) {
            // A cancelled or empty dialog result reselects lastRate. lastRate is still the
            // previous selection, because choosing "other" does not call setRate.
            if (lastRate != null) {
                // Go back to last rate
                // NOTE: this could be a custom rate too.
                this.setRate(lastRate);
            }
            return;
        }
        // NOTE: wondering if we should use 0 per CUSTOM_BANDWIDTH vs DEFAULT?
        float rate = DEFAULT_RATE;
        try {
            float rateInKbps = Float.parseFloat(resultInKbps);
            // The user enters kbps, and the value is stored in KBps. Unparseable input falls back
            // to DEFAULT_RATE.
            rate = CPFormatter.toKBps(rateInKbps);
        } catch (NumberFormatException e) {
            log.warn("Invalid " + this.getId() + ".values=" + resultInKbps + e.getMessage(), e);
        }
        this.setRate(rate);
    }

    /**
     * Set rate in KBps.
     * 
     * @param rate
     */
    public void setRate(float rate) {
        try {
            ignoreEvents = true;
            lastRate = rate;
            // Check if the value is in the list
            boolean bandwidthFound = false;
            for (int i = 0; i < optionValues.size(); i++) {
                float value = optionValues.get(i);
                // Floats are compared exactly, so only a rate equal to a listed value reuses that
                // entry.
                if (value == rate) {
                    this.bandwidthLimitCombo.select(i);
                    bandwidthFound = true;
                    break;
                }
            }
            if (!bandwidthFound) {
                // Not in the list. Add an item to the top of the list. Since this rate is in bytes.
                // Convert to kbps as an integer.
                float rateKbps = CPFormatter.toKbps(rate);
                if (rateKbps > 9999999f) rateKbps = 9999999f;
                // An unlisted rate is inserted at index 1 of both optionValues and the combo, just
                // after "none", which keeps the indexes aligned. Each distinct unlisted rate adds
                // one more entry.
                this.optionValues.add(1, rate);
                // The label is the kbps value truncated to an integer and capped at 9999999.
                Integer rateInt = (int) rateKbps;
                String rateString = rateInt.toString();
                this.bandwidthLimitCombo.add(rateString + " " + KBPS, 1); // Add this right after the first item.
                this.bandwidthLimitCombo.select(1);
            }
            // The parent is laid out again, because a new entry can change the combo's preferred
            // width.
            getParent().layout(true, true);
        } finally {
            ignoreEvents = false;
        }
    }

    /**
     * Returns the rate in bytes.
     * 
     * @return 0 means unlimited
     */
    public float getRate() {
        // With nothing selected, the default rate is returned.
        float selectedRate = DEFAULT_RATE;
        int selectedIndex = this.bandwidthLimitCombo.getSelectionIndex();
        if (selectedIndex >= 0) {
            selectedRate = this.optionValues.get(selectedIndex);
            assert (selectedRate != CUSTOM_BANDWIDTH);
        }
        return selectedRate;
    }

    public void addModifyListener(ModifyListener l) {
        TypedListener typedListener = new TypedListener(l);
        this.addListener(SWT.Modify, typedListener);
    }

    public void removeModifyListener(ModifyListener l) {
        this.removeListener(SWT.Modify, l);
    }
}
