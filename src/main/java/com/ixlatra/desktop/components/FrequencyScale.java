/*
 * Lets the user pick a backup interval from BackupConfig.VERSION_INTERVALS with a horizontal
 * Scale, and shows a text description beside it. Slider position i maps to
 * VERSION_INTERVALS[maxIntervals - i], and position 0 means never. setFrequency and
 * setMaximumFrequency move the slider and always refresh the description in a finally block. A
 * user move that changes the position publishes a ModifyEvent to listeners added through
 * addFormListener.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.events.Publisher;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

public class FrequencyScale extends AppComposite {

	private CPGridFormBuilder form;
	private final Publisher publisher = new Publisher();

	private Scale scale;
	private Label desc;
	/**
	 * Stays -1 until the first user move, so that first move always counts as a change.
	 */
	private int selectedIndex = -1;
	private final int maxIntervals;
	/**
	 * Taken from the versioning flag; when set, a slider sitting at its maximum follows the
	 * maximum when setMaximumFrequency changes it.
	 */
	private final boolean stickyMaximum;

	public FrequencyScale(AppComposite parent, String id, int maxIntervals, boolean versioning, boolean supportNever) {
		super(parent, id, SWT.NONE);
		this.maxIntervals = maxIntervals;
		this.stickyMaximum = versioning;

		final FrequencyScale self = this;

		form = new CPGridFormBuilder(this);
		form.layout().columns(2).margin(0, 0);

		scale = new Scale(this, SWT.HORIZONTAL);
		scale.setIncrement(1);
		// Position 0 (never) is reachable only when both versioning and supportNever are true.
		scale.setMinimum((versioning && supportNever) ? 0 : 1);
		scale.setMaximum(this.maxIntervals);
		scale.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean changed = (selectedIndex == -1) || (selectedIndex != scale.getSelection());
				selectedIndex = scale.getSelection();
				if (changed) {
					String txt = getNewVersionsDesc();
					desc.setText(txt);
					publisher.send(new FormEvent.ModifyEvent(self));
				}
			}
		});
		form.layout(scale).size(150, -1);

		desc = form.createLabel();
		form.layout(desc).size(150, -1);

		// Defaults
		scale.setSelection(maxIntervals);

		String txt = getNewVersionsDesc();
		desc.setText(txt);

		layout(true, true);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		scale.setEnabled(enabled);
	}

	public void addFormListener(FormEvent.Listener l) {
		publisher.addListener(l.getListener(), FormEvent.class);
	}

	/**
	 * Return the frequency in minutes, or -1 for never
	 */
	public int getFrequency() {
		int i = scale.getSelection();
		if (i == 0) {
			return -1; // never
		}
		// With maxIntervals 5 and selection 3, the result is VERSION_INTERVALS[2].
		return BackupConfig.VERSION_INTERVALS[maxIntervals - i];
	}

	/**
	 * Set the frequecy in minutes
	 */
	public void setFrequency(int f) {
		try {
			// Never
			if (f == -1) {
				scale.setSelection(0);
				return;
			}
			// Versioning
			int validFrequency = BackupConfig.getValidInterval(f, true);
			for (int i = 0; i < BackupConfig.VERSION_INTERVALS.length; i++) {
				int interval = BackupConfig.VERSION_INTERVALS[i];

				if (interval >= validFrequency) {
					// E.g. a match at i = 1 with maxIntervals 5 gives position 4, lowered to the
					// current maximum if that is smaller.
					int newIndex = maxIntervals - i;
					if (newIndex > scale.getMaximum()) {
						newIndex = scale.getMaximum();
					}
					scale.setSelection(newIndex);
					return;
				}
			}
		} finally {
			// Runs on every exit, including the early never return, so the label always matches
			// the slider.
			String txt = getNewVersionsDesc();
			desc.setText(txt);
		}
	}

	public boolean isUnlimited() {
		int index = scale.getSelection();
		int max = scale.getMaximum();
		// Unlimited means the slider sits at its current maximum, whatever that maximum is.
		return index == max;
	}

	public void setMaximumFrequency(int f) {
		try {
			//Never
			if (f == -1) {
				// Never collapses the range to 0 and disables the scale; any later non-never call
				// turns it back on.
				scale.setMaximum(0);
				scale.setSelection(0);
				scale.setEnabled(false);
				return;
			}
			scale.setEnabled(true);

			// Read before setMaximum changes the maximum, because afterwards the comparison would
			// use the new value.
			boolean unlimited = isUnlimited();

			// Versioning
			for (int i = 0; i < BackupConfig.VERSION_INTERVALS.length; i++) {
				int interval = BackupConfig.VERSION_INTERVALS[i];

				if (interval >= f) {
					// The first interval at or above f becomes the new upper position, e.g. i = 1
					// with maxIntervals 5 caps the slider at 4.
					int newMaxIndex = maxIntervals - i;
					scale.setMaximum(newMaxIndex);

					// Keep a sticky unlimited selection at the maximum, and
					// clamp a selection above the new maximum
					if ((unlimited && stickyMaximum) || scale.getSelection() > newMaxIndex) {
						scale.setSelection(newMaxIndex);
					}
					return;
				}
			}
		} finally {
			String txt = getNewVersionsDesc();
			desc.setText(txt);
		}
	}

	private String getNewVersionsDesc() {
		// All values are in minutes: a day is 24 * 60 = 1440, and MONTH is taken as 30 days
		// (43200) and YEAR as 365 days (525600).
		int HOUR = 60;
		int DAY = 1440;
		int WEEK = 10080;
		int YEAR = 525600;

		int v = getFrequency();
		int MONTH = 43200;

		if (v == -1) {
			return CPText.getString("Settings.Backup.Versioning.keepDeleted.never");
		}
		if (v == 1) {
			String period = form.getString("time.minute");
			return form.getString("time.every.single", period);
		} else if (v < HOUR) {
			String period = form.getString("time.minutes");
			return form.getString("time.every.plural", v, period);
		} else if (v == HOUR) {
			String period = form.getString("time.hour");
			return form.getString("time.every.single", period);
		} else if (v < DAY) {
			String period = form.getString("time.hours");
			// Integer division happens before the float conversion, so 90 minutes shows as 1.0
			// hours.
			float value = (v / HOUR);
			return form.getString("time.every.plural", value, period);
		} else if (v == DAY) {
			String period = form.getString("time.day");
			return form.getString("time.every.single", period);
		} else if (v < WEEK) {
			String period = form.getString("time.days");
			float value = (v / DAY);
			return form.getString("time.every.plural", value, period);
		} else if (v == WEEK) {
			String period = form.getString("time.week");
			return form.getString("time.every.single", period);
		} else if (v < MONTH) {
			String period = form.getString("time.weeks");
			float value = (v / WEEK);
			return form.getString("time.every.plural", value, period);
		} else if (v == MONTH) {
			String period = form.getString("time.month");
			return form.getString("time.every.single", period);
		} else if (v < (WEEK * 26)) {
			String period = form.getString("time.days");
			float value = (v / DAY);
			return form.getString("time.every.plural", value, period);
		} else if (v < YEAR) {
			String period = form.getString("time.months");
			float value = (v / MONTH);
			return form.getString("time.every.plural", value, period);
		} else if (v == YEAR) {
			String period = form.getString("time.year");
			return form.getString("time.every.single", period);
		} else if (v > YEAR) {
			String period = form.getString("time.years");
			float value = (v / YEAR);
			return form.getString("time.every.plural", value, period);
		} else {
			assert false;
			return "";
		}
	}
}
