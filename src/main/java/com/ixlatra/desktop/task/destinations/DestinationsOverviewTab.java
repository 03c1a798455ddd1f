/*
 * Builds a static page that offers each kind of backup destination as an image button followed by
 * an explanatory label; clicking a button runs ShowDestinationsAction for the matching tab. The
 * friend option appears only on consumer clients, the computer option only when auto-offer-self is
 * on, and the external drive option only when local folders are allowed. The online option always
 * appears. The flags are read once in the constructor, so later changes do not alter the page. As
 * an IDestinationsTab it holds no computers and ignores selection.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.components.BigImageButton;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ActionManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DestinationsOverviewTab extends AppComposite implements IDestinationsTab {
	/**
	 * In MigLayout, a size ending in "!" sets the minimum, preferred and maximum to the same
	 * value, so every button gets exactly this size.
	 */
	private final String BUTTON_WIDTH = "95px!";
	private final String BUTTON_HEIGHT = "85px!";

	public DestinationsOverviewTab(Composite parent) {
		super(parent, null, SWT.NONE);
		final String appName = CPText.getAppName();

		CPMigFormBuilder form = new CPMigFormBuilder(this, CPMigLayout.createFormInTabs().spacing("15px").rowContraints(""));
		Label message = form.createLabel("Destinations.Overview.message", appName);
		// The intro message spans two cells, matching the button-and-label pair added for each
		// destination kind.
		form.layout(message).span(2).align(null, "top");

		// Read once here; the page is not rebuilt if these settings change later.
		boolean userAutoOfferSelf = SocialNetworkModel.getInstance().isAutoOfferSelf();
		boolean userAllowLocalFolders = SocialNetworkModel.getInstance().isAllowLocalFolders();

		if (AppModel.getInstance().isConsumer()) {
			Image img = CPImage.getImage("add_destination_friend");
			String buttonName = CPText.getString("Destinations.Friends.tab");
			BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);
			button.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
				}
			});
			form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);

			form.createLabel("Destinations.Overview.friendText", appName);
		}

		if (userAutoOfferSelf) {
			Image img = CPImage.getImage("add_destination_computer");
			String buttonName = CPText.getString("Destinations.Computers.tab");
			BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);
			button.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.COMPUTER));
				}
			});
			form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);

			Label lbl = form.createLabel();
			String txt = getString("Destinations.Overview.computerText", appName);
			lbl.setText(txt);
		}

		if (userAllowLocalFolders) {
			Image img = CPImage.getImage("add_destination_external_drive");
			String buttonName = CPText.getString("Destinations.Folder.tab");
			BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);
			button.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.EXTERNAL_DRIVE));
				}
			});
			form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);

			form.createLabel("Destinations.Overview.drivesText", appName);
		}

		Image img = CPImage.getImage("add_destination_online");
		String buttonName = CPText.getString("Destinations.Online.tab");
		BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.ONLINE));
			}
		});
		form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);

		form.createLabel("Destinations.Overview.onlineText", appName);
	}

	public boolean hide() {
		return true;
	}

	public void selectComputer(long guid) {
		// nothing to do here
	}

	/**
	 * Claims no computer for any guid; selectComputer above likewise does nothing.
	 */
	public boolean hasComputer(long guid) {
		return false;
	}
}
