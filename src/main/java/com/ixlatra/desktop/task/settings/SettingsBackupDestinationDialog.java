/*
 * Lets the user choose which computers a backup set sends to, using a checkbox table with one row
 * per available computer other than this one, keyed by computer guid. createControls builds the
 * table from the shared computer list and the set's current destinations, and also wires up column
 * sorting and an Add button. Check toggles and form modify events go through handleModified. It
 * totals the completed backup size tied to rows being unchecked and enables OK only when
 * isModified finds that the checked guids differ from the set. On submit the set's destination map
 * is edited in place and the model is notified. Every method that needs the set calls getConfig
 * first, which closes the dialog when the model has no set.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupClientStatsModel;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SettingsBackupDestinationDialog extends CPDialog implements FormEvent.Listener, IModelObserver {
	private static final Logger log = LoggerFactory.getLogger(SettingsBackupDestinationDialog.class);
	private final BackupSetConfigModel model;
	/**
	 * Maps each computer guid to its row; only shown computers have an entry, so containsKey
	 * separates destinations in the table from ones kept without a row.
	 */
	private final Map<Long, TableItem> tableItems = new HashMap<Long, TableItem>();

	private CPGridFormBuilder form;
	private Table table;
	private SubmitForm submit;
	private Button addButton;

	public SettingsBackupDestinationDialog(Shell parent, BackupSetConfigModel model) {
		super(parent, "Settings.Backup.Destinations");
		this.model = model;
		setText(CPText.getString("Destinations.title"));
	}

	/**
	 * Returns the model's set, or closes the dialog and returns null when there is none; every
	 * caller stops on null.
	 */
	private BackupSetConfig getConfig() {
		if (model.hasSet()) {
			return model.getSet();
		} else {
			close();
			return null;
		}
	}

	@Override
	public Point getDefaultSize() {
		return new Point(570, 250);
	}

	@Override
	public void createControls(AppComposite view) {
		BackupSetConfig config = getConfig();
		if (config == null)
			return;

		final SettingsBackupDestinationDialog self = this;
		form = new CPGridFormBuilder(view);

		form.addListeners(this);
		final String cpcName = SocialNetworkModel.getInstance().getCpc().getDisplayName();
		final Label lbl = form.createLabel("message", cpcName, config.name.getValue());
		form.layout(lbl).size(470, -1);

		// SWT.CHECK gives each row a checkbox, and toggling it reaches the listener below with
		// detail set to SWT.CHECK.
		table = new Table(view, SWT.BORDER | SWT.CHECK);
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (e.detail == SWT.CHECK) {
					if (e.item instanceof TableItem) {
						TableItem item = (TableItem) e.item;
						// Unchecking a locked destination is undone at once; handleModified still
						// runs so the warning and OK state follow the table.
						if (!item.getChecked()) {
							// NOTE: don't allow this to ever be deselected
							final Long guid = (Long) item.getData();
							final DestinationConfig destinationConfig = config.destinations.get(guid);
							if (destinationConfig != null && destinationConfig.isLocked()) {
								item.setChecked(true);
							}
						}
						self.handleModified();
					}
				}
			}
		});
		form.layout(table).fill(true, true).indentY(8);
		table.setHeaderVisible(true);

		// Column titles come from one comma-separated string; rows fill text columns 0, 1 and 2
		// with name, type and size.
		String[] titles = getString("headers").split("[,]");
		for (String title : titles) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(title);
		}

		List<ComputerModel> computers = SocialNetworkModel.getInstance().getComputers().getComputerModelsClone();
		for (final ComputerModel c : computers) {
			// A row starts checked when the set already has a destination with this computer's
			// guid.
			if (c.isAvailableTarget() && !c.isSelf()) {
				final DestinationConfig destConfig = config.destinations.get(c.getGuid());
				final boolean using = (destConfig != null);
				final String type = c.getDestinationType();

				final TableItem item = new TableItem(table, SWT.NONE);
				item.setChecked(using);
				item.setText(0, c.getDisplayName());
				item.setText(1, type);

				// The size column shows the remote manifest size reported for this target,
				// formatted by CPFormatter.
				BackupClientStatsModel stats = BackupStatsCollection.getInstance().getTargetBackupStats(c.getGuid());
				long size = stats.getRemoteManifestSize();

				final String sizeUsedText = CPFormatter.getFileSizeString(size);
				item.setText(2, sizeUsedText);

				// NOTE: don't really allow this to every be deselected
				if (using && destConfig.isLocked()) {
					final Color gray = CPColor.FADED_TEXT;
					item.setForeground(gray);
				}
				// The guid stored as item data is what getChecked and the lock check read back.
				item.setData(c.getGuid());

				// The row observes its computer so handleModelUpdate can refresh the connection
				// icon, and stops observing when the item is disposed; the call below sets the
				// first icon.
				c.addObserver(this);
				item.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent event) {
						c.removeObserver(self);
					}
				});			
				tableItems.put(c.getGuid(), item);
				handleModelUpdate(c);
			}
		}
		List<String> columnTitleList = Arrays.asList(titles);
		final Listener sortListener = new Listener() {
			public void handleEvent(Event e) {
				// Determine new sort column and direction
				TableColumn sortColumn = table.getSortColumn();
				TableColumn currentColumn = (TableColumn) e.widget;
				int dir = table.getSortDirection();
				// Clicking the current sort column flips direction; clicking another column makes
				// it the sort column in ascending order.
				if (sortColumn == currentColumn) {
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					table.setSortColumn(currentColumn);
					dir = SWT.UP;
				}

				// Sort the values
				TableItem[] items = table.getItems();
				final Collator collator = Collator.getInstance(Locale.getDefault());
				TableColumn column = (TableColumn) e.widget;
				final int index = columnTitleList.indexOf(column.getText());
				// Insertion sort: items 0 to i-1 are already ordered, and item i moves in front of
				// the first earlier item it should precede under the locale collator. Example,
				// ascending with B, A, C: at i=1 A precedes B, so A moves to index 0 giving A, B,
				// C; at i=2 C precedes neither, so nothing moves.
				for (int i = 1; i < items.length; i++) {
					String value1 = items[i].getText(index);
					for (int j = 0; j < i; j++) {
						String value2 = items[j].getText(index);
						if ((collator.compare(value1, value2) < 0 && dir == SWT.UP) || (collator.compare(value1, value2) > 0 && dir == SWT.DOWN)) {							
							boolean check = items[i].getChecked();
							Image image = items[i].getImage();
							Object data = items[i].getData();
							final String[] values = { items[i].getText(0), items[i].getText(1), items[i].getText(2) };
							// SWT items cannot be moved, so the row's checks, image, data and
							// texts are copied, the item is disposed and a new one is inserted at
							// j; the array is reread because indexes shift.
							items[i].dispose();
							TableItem item = new TableItem(table, SWT.NONE, j);
							item.setText(values);
							item.setChecked(check);
							item.setImage(0, image);
							item.setData(data);
							items = table.getItems();							
							break;
						}
					}
				}
				table.setSortDirection(dir);				
			}
		};

		final TableColumn[] columns = table.getColumns();
		for (final TableColumn c : columns) {
			c.addListener(SWT.Selection, sortListener);
		}
		// Marks column 0 as sorted ascending, although rows keep the computer list's order until a
		// header is clicked.
		table.setSortColumn(columns[0]);
		table.setSortDirection(SWT.UP);
		for (int i = 0; i < titles.length; i++) {
			table.getColumn(i).pack();
		}

		submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL, 1, 4);
		submit.addListeners(this);
		// OK starts disabled unless the table already differs from the set.
		submit.setEnabled(isModified());

		// The submit form's first custom button becomes Add, which runs the action that shows
		// destinations and then closes this dialog.
		addButton = submit.getCustomButton(0);
		final String buttonText = CPText.getString("button.add");
		addButton.setText(buttonText);
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ActionManager.run(new ShowDestinationsAction());
				self.close();
			}
		});
	}

	/**
	 * Observer callback for a computer change: sets the row's icon from the computer list's
	 * connected state.
	 */
	public void handleModelUpdate(ComputerModel model) {
		final TableItem ti = tableItems.get(model.getGuid());
		if (ti != null) {			
			final boolean connected = ComputerListModel.getInstance().isConnected(model);
			final Image image = CPImage.getConnectedImage(connected);
			ti.setImage(0, image);
		} else {
			assert (false);
		}

	}

	/**
	 * Collects the guids of checked rows in table order.
	 */
	private List<Long> getChecked() {
		List<Long> selection = new ArrayList<Long>();
		TableItem[] all = table.getItems();
		for (TableItem item : all) {
			if (item.getChecked()) {
				final Long guid = (Long) item.getData();
				selection.add(guid);
			}
		}
		return selection;
	}

	/**
	 * True when the counts differ or a checked guid is missing from the set. Example: set {1,2},
	 * checked {1,3}: counts match, 3 is missing, so true.
	 */
	private boolean isModified() {
		final BackupSetConfig config = getConfig();
		if (config == null)
			return false;

		final List<Long> selection = getChecked();
		if (selection.size() != config.destinations.size()) {
			return true;
		}
		for (Long guid : selection) {
			if (guid != null) {
				DestinationConfig dc = config.destinations.get(guid);
				if (dc == null)
					return true;
			} else {
				assert (false);
			}
		}
		return false;
	}

	@Override
	public void handleEvent(FormEvent.SubmitEvent event) {
		// With nothing changed, OK only closes and leaves the set untouched.
		if (!isModified()) {
			close();
			return;
		}

		final BackupSetConfig config = getConfig();
		if (config == null)
			return;

		final List<Long> selectedSet = getChecked();

		// Removes unchecked, unlocked destinations that have a row first, then adds a new
		// DestinationConfig for each checked guid not yet present. Locked ones are kept even if
		// unchecked, and destinations without a row are kept as they are.
		final List<DestinationConfig> destinations = config.destinations.values();
		for (DestinationConfig dc : destinations) {
			if (!selectedSet.contains(dc.getId()) && tableItems.containsKey(dc.getId())) {
				if (!dc.isLocked()) {
					config.destinations.remove(dc.getId());
				} else {
					assert (false) : "Shouldn't allow it to ever be deselected.";
				}
			}
		}
		for (Long guid : selectedSet) {
			DestinationConfig dc = config.destinations.get(guid);
			if (dc == null) {
				dc = new DestinationConfig(guid);
				config.destinations.add(dc);
			}
		}
		// Observers of the set model are notified after both passes, so they see the final map.
		model.notifyUpdate();
		close();
	}

	@Override
	public void handleEvent(FormEvent.ModifyEvent event) {
		handleModified();
	}

	@Override
	public void handleEvent(FormEvent.CancelEvent event) {
		close();
	}

	/**
	 * Recomputes the warning and OK state from the current checks; submit stays null until
	 * createControls builds it, so earlier calls do nothing.
	 */
	private void handleModified() {
		if (submit == null) {
			return;
		}

		final BackupSetConfig config = getConfig();
		if (config == null)
			return;

		double size = 0;

		final List<Long> selectedSet = getChecked();
		final List<DestinationConfig> destinations = config.destinations.values();
		for (DestinationConfig dc : destinations) {
			// A destination counts as dropped when the set has it, it has a row, and that row is
			// unchecked.
			if (!selectedSet.contains(dc.getId()) && tableItems.containsKey(dc.getId())) {
				if (dc.isLocked() ) {
					assert (false) : "Shouldn't allow it to ever be deselected.";					
				}
					
				log.info("UserClick 'Settings > Backup > Backup Destinations > Change ' deselect destination checkbox");
					
				// check the size that might need to be rescanned
				final ScanStatsModel ss = ScanStatsModel.getInstance(config.getId());
				final FileTodoStats fts = BackupStatsCollection.getInstance().getFileTodoStats(config.getId(), dc.getId());
				if (ss != null && fts != null) {
					size += CPRule.getBackupCompletedSize(ss.getScanStats(), fts);
				}
			}
		}

		// A positive total shows the warning with app name, set name and formatted size; zero
		// resets the form's message.
		if (size > 0) {
			String appName = CPText.getAppName();
			String backupSetName = config.name.getValue();
			String completedSizeString = CPFormatter.getFileSizeString(size);
			submit.showWarning("warning", appName, backupSetName, completedSizeString);
		} else {
			submit.reset();
		}

		submit.setEnabled(isModified());		
	}

}
