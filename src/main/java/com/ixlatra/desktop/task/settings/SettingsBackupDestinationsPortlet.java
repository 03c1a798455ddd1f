/*
 * Shows a backup set's destinations as a bordered group containing a five-column list: a header
 * row, then one row per destination whose computer is known. Each row shows a connection icon, the
 * name, the type, the completed percent and the time since the last backup. The group observes the
 * set model, the computer list and ConfigModel, and every update goes to the private
 * handleModelUpdate. That method waits until a set exists and the computers are loaded, then
 * rebuilds the rows only when the set id or its destination guids changed. The change button opens
 * SettingsBackupDestinationDialog on the same model and is hidden when the set's destinations are
 * locked. Each observer is added in a constructor and removed by a dispose listener.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.BackupClientStatsModel;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.config.DestinationsConfigMap;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Destination list
 */
public class SettingsBackupDestinationsPortlet extends StyleableGroup implements IModelObserver {

	/**
	 * Composite relaid out, with all descendants, at the end of layoutControls.
	 */
	private final AppComposite layoutParent;

	private final BackupSetConfigModel config;
	private final GridFormBuilder form;
	/**
	 * Rows in creation order; whether it is empty decides if the list or the help text shows, and
	 * which button text is used.
	 */
	private final List<DestinationRow> rows = new ArrayList<DestinationRow>();
	/**
	 * Inner grid holding the header and the destination widgets; each row creates five widgets,
	 * filling one line of its five columns.
	 */
	private final GridFormBuilder listForm;
	private final Button changeButton;
	private final Label helpLabel;

	/**
	 * Id of the set the rows were last built for; a different id forces a rebuild.
	 */
	private Long lastBackupSetId;
	private HeaderRow headerRow;

	// ---- Constructor -----------------------------------------------------

	public SettingsBackupDestinationsPortlet(AppComposite parent, AppComposite layoutParent, BackupSetConfigModel conf) {
		super(parent, "Settings.Backup.Destinations", SWT.NONE);
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		this.layoutParent = layoutParent;

		final SettingsBackupDestinationsPortlet self = this;
		final Shell shell = self.getShell();

		config = conf;
		// The constructor builds no rows; they appear on the first model update, which rebuilds
		// when the set has any destination because rows start empty.
		lastBackupSetId = config.getId();
		config.addObserver(this);
		ComputerListModel.getInstance().addObserver(this);
		ConfigModel.getInstance().addObserver(this);
		// Removes all three observers on dispose, matching the registrations above.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				self.config.removeObserver(self);
				ComputerListModel.getInstance().removeObserver(self);
				ConfigModel.getInstance().removeObserver(self);
			}
		});

		setTitleFont(CPFont.PORTLET_TITLE);
		setTitleColor(CPColor.PORTLET_TITLE);
		setBorderColor(CPColor.PORTLET_BORDER);
		setFillColor(CPColor._CommonColor.WHITE);
		setBorderWidth(1);
		setTitle(CPText.getString("Destinations.title"));

		form = new CPGridFormBuilder(this);

		listForm = form.createForm(1);
		listForm.getComposite().setBackground(CPColor._CommonColor.WHITE);

		final SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the dialog on the same set model, then fires a ModifyEvent from the change
				// button to this group's form listeners and relays out.
				final SettingsBackupDestinationDialog dlg = new SettingsBackupDestinationDialog(shell, self.config);
				dlg.open();
				self.sendEvent(new FormEvent.ModifyEvent(self.changeButton));
				self.layoutControls();
			}
		};

		helpLabel = form.createLabel("Settings.Backup.Destinations.help");

		changeButton = form.createButton();
		changeButton.addSelectionListener(selectionAdapter);

		layoutControls();
	}

	/**
	 * Registers each FormEvent listener on this group, which is how the ModifyEvent sent after the
	 * dialog reaches them.
	 */
	public void addFormListeners(FormEvent.Listener... listeners) {
		for (FormEvent.Listener listener : listeners) {
			addListener(listener.getListener(), FormEvent.class);
		}
	}

	/**
	 * The change button is disabled explicitly, as well as the group.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		changeButton.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	@Override
	public void layoutControls() {
		form.layout().margin(CPLayout.Portlet.MARGINS);

		listForm.layout().margin(0, 0).columns(5);
		form.layout(listForm).fill(true, false);

		// The button's first indent value is 15 on Mac and 20 elsewhere.
		int moreMargin = SystemProperties.isOs(Os.Macintosh) ? 0 : 5;
		form.layout(changeButton).indent(15 + moreMargin, 5);

		layoutParent.layout(true, true);
	}

	// ---- IModelObserver Implementations ----------------------------------

	public void handleModelUpdate(ComputerListModel model) {
		// All three callbacks share one refresh, so which model changed does not matter.
		handleModelUpdate();
	}

	public void handleModelUpdate(BackupSetConfigModel model) {
		handleModelUpdate();
	}

	public void handleModelUpdate(ConfigModel model) {
		handleModelUpdate();
	}

	private void handleModelUpdate() {
		// nothing to show without a set
		if (!config.hasSet()) {
			return;
		}
		if (!SocialNetworkModel.getInstance().getComputers().isLoaded()) {
			return;
		}

		final BackupSetConfig set = config.getSet();

		// hide the change button when the destinations are locked
		final int totalAvailableDestinations = getAvailableDestinationsCount();
		// Lock state depends on how many available targets exist, counted the way the dialog
		// chooses its rows.
		final boolean locked = set.destinations.isLocked(totalAvailableDestinations);
		form.layout(changeButton).include(!locked);

		// Rebuild when no id is recorded, the set changed, or the rows no longer match its guids;
		// otherwise the existing rows update through their own observers.
		boolean rebuild = (lastBackupSetId == null || !lastBackupSetId.equals(set.getId()) || isModified(set.destinations));
		if (rebuild) {
			lastBackupSetId = config.getId();

			// Old header and rows are disposed before new ones are made, so the grid holds only
			// one header and one set of rows.
			disposeChildren();
			createChildren(set.destinations.values());

		}

		// Exactly one of the list and the help label is included: the list when rows exist, the
		// help label otherwise.
		form.layout(listForm).include(!rows.isEmpty()); // turn on/off
		form.layout(helpLabel).include(rows.isEmpty());

		final String btnTextName = rows.isEmpty() ? "button.assign" : "button.changing";
		final String btnText = CPText.getString(btnTextName);
		changeButton.setText(btnText);

		getParent().layout(true, true);
	}

	// ---- Private Methods -------------------------------------------------

	private int getAvailableDestinationsCount() {
		// Counts computers that can take backups, excluding this one.
		int count = 0;
		List<ComputerModel> computers = SocialNetworkModel.getInstance().getComputers().getComputerModelsClone();
		for (final ComputerModel c : computers) {
			if (c.isAvailableTarget() && !c.isSelf()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * True when the counts differ or a row's guid is no longer a destination. Example: rows for 1
	 * and 2, set {1,3}: the sizes match, row 2 is missing, so true.
	 */
	private boolean isModified(DestinationsConfigMap destinations) {
		if (destinations.size() != rows.size()) {
			return true;
		}
		for (DestinationRow row : this.rows) {
			DestinationConfig dest = destinations.get(row.getGuid());
			if (dest == null) {
				return true;
			}
		}
		return false;
	}

	private void createChildren(List<DestinationConfig> destinations) {
		// The header is created first so it takes the grid's first line, with destination rows
		// following in the map's order.
		headerRow = new HeaderRow(listForm);

		for (final DestinationConfig dest : destinations) {
			// Destinations with a null id, or with no known computer, get no row.
			if (dest.getId() != null) {
				final ComputerModel computer = SocialNetworkModel.getInstance().getComputers().getComputer(dest.getId());
				if (computer != null) {
					final DestinationRow row = new DestinationRow(listForm, computer);
					rows.add(row);
				}
			}
		}
	}

	/**
	 * Handles being called before any build: headerRow may be null and rows empty.
	 */
	private void disposeChildren() {
		if (headerRow != null && !headerRow.isDisposed()) {
			headerRow.dispose();
		}
		if (!rows.isEmpty()) {
			for (DestinationRow row : rows) {
				row.dispose();
			}
			rows.clear();
		}
	}

	// ---- Inner Classes ---------------------------------------------------

	public class DestinationRow implements IModelObserver {
		/**
		 * Destination computer's guid, which isModified matches against the set.
		 */
		private final long guid;

		private final GridFormBuilder form;
		private final Label name;
		private final ImageWidget connected;
		private final Label type;
		private final Label percent;
		private final Label lastBackup;
		private final ScanStatsModel scanStats;
		private final BackupClientStatsModel backupStats;

		public DestinationRow(GridFormBuilder lForm, ComputerModel computer) {
			assert (computer != null);

			this.guid = computer.getGuid();
			this.form = lForm;

			final DestinationRow self = this; // make final copies for inner classes
			// The row observes its computer, its target's backup stats and the set's scan stats;
			// all three are removed when the name label is disposed, which dispose() triggers.
			computer.addObserver(this);
			backupStats = BackupStatsCollection.getInstance().getTargetBackupStats(guid);
			backupStats.addObserver(this);
			scanStats = ScanStatsModel.getInstance(config.getId());
			scanStats.addObserver(this);

			// Widgets are created in column order: icon, name, type, percent, last backup.
			boolean connected = ComputerListModel.getInstance().isConnected(computer);
			this.connected = form.createImage(CPImage.getConnectedImage(connected));
			this.name = form.createLabel(); // text set dynamically
			name.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent event) {
					computer.removeObserver(self);
					self.backupStats.removeObserver(self);
					self.scanStats.removeObserver(self);
				}
			});
			this.type = form.createLabel();
			this.type.setText(computer.getDestinationType());
			this.percent = form.createLabel();
			this.lastBackup = form.createLabel();

			// The first fill uses the same methods the observer callbacks call.
			handleModelUpdate(computer);
			refreshStats();

			layoutControls();
		}

		private void layoutControls() {
			form.layout(name).fill(true, false);
		}

		public long getGuid() {
			return guid;
		}

		/**
		 * The name label stands for the whole row, since dispose() removes all five widgets
		 * together.
		 */
		public boolean isDisposed() {
			return name.isDisposed();
		}

		protected void dispose() {
			if (name.isDisposed()) {
				return;
			}
			this.connected.dispose();
			this.name.dispose();
			this.type.dispose();
			this.percent.dispose();
			this.lastBackup.dispose();
		}

		public void handleModelUpdate(ComputerModel model) {
			boolean connected = ComputerListModel.getInstance().isConnected(model);
			this.connected.setImage(CPImage.getConnectedImage(connected));
			this.name.setText(model.getDisplayName());
		}

		public void handleModelUpdate(BackupClientStatsModel model) {
			refreshStats();
		}

		public void handleModelUpdate(ScanStatsModel model) {
			refreshStats();
		}

		private void refreshStats() {
			String percentString = "";
			// Percent shows only for a positive ratio of scan stats against this target's backup
			// stats; a ratio of 0 leaves the cell blank.
			final double ratio = scanStats.getCompletedRatio(backupStats);
			if (ratio > 0) {
				percentString = CPFormatter.getPercent(ratio);
			}
			SWTUtil.setText(percent, percentString);

			String lastBackup = "";
			final FileTodoStats fts = backupStats.getFileTodoStats(config.getId());
			if (fts != null && fts.getLastBackupTimestamp() > 0 && ratio > 0) {
				final long lastBackupTimeDiff = Time.getNowInMillis() - fts.getLastBackupTimestamp();
				final String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
				lastBackup = duration;
			}
			SWTUtil.setText(this.lastBackup, lastBackup);
		}
	}

	/**
	 * Column titles laid out like a DestinationRow, with an empty image as the icon-column
	 * placeholder so the titles line up.
	 */
	public class HeaderRow {
		private final GridFormBuilder form;
		private final Label name;
		private final ImageWidget connected;
		private final Label type;
		private final Label percent;
		private final Label lastBackup;

		public HeaderRow(GridFormBuilder lForm) {
			this.form = lForm;

			this.connected = form.createImage(null);
			this.name = form.createLabel("nameTitle");
			this.name.setFont(CPFont.DEFAULT_TITLE);
			this.type = form.createLabel("typeTitle");
			this.type.setFont(CPFont.DEFAULT_TITLE);
			this.percent = form.createLabel("completedTitle");
			this.percent.setFont(CPFont.DEFAULT_TITLE);
			this.lastBackup = form.createLabel("lastBackupTitle");
			this.lastBackup.setFont(CPFont.DEFAULT_TITLE);

			layoutControls();
		}

		private void layoutControls() {
			form.layout(name).fill(true, false);
		}

		public boolean isDisposed() {
			return this.name.isDisposed();
		}

		protected void dispose() {
			if (name.isDisposed()) {
				return;
			}
			this.connected.dispose();
			this.name.dispose();
			this.type.dispose();
			this.percent.dispose();
			this.lastBackup.dispose();
		}

	}
}
