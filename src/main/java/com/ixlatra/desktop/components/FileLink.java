/*
 * Shows a formatted file path in a wrapping Link. When the service is local, the path is clickable
 * and runs LaunchFileBrowserAction on the file or on its parent directory. The local check is made
 * once in the constructor for the click handler, and again on every setFile call for the link
 * markup.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.ixlatra.desktop.model.SystemModel;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class FileLink extends Composite {

	/**
	 * When true, a click opens the parent directory of file rather than file itself.
	 */
	private final boolean launchParent;
	private final Link link;
	private String file;

	public FileLink(Composite parent) {
		// These constructors reuse the parent's style bits; launchParent defaults to false.
		this(parent, parent.getStyle());
	}

	public FileLink(Composite parent, boolean launchParent) {
		this(parent, launchParent, parent.getStyle());
	}

	public FileLink(Composite parent, int style) {
		this(parent, false, style);
	}

	public FileLink(Composite parent, boolean launchParent, int style) {
		super(parent, style);
		this.launchParent = launchParent;
		new GridLayoutBuilder(this).compact();
		link = new Link(this, SWT.WRAP);
		new GridLayoutDataBuilder(link).fill(true, true);
		final FileLink self = this;
		// The click handler is attached only if the service is local when the widget is built.
		if (SystemModel.getInstance().isServiceLocal()) {
			link.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					String f = self.file;
					if (self.launchParent) {
						// File.getParent yields null when the path has no parent component, and
						// that null goes on to the action.
						f = new File(f).getParent();
					}
					ActionManager.run(new LaunchFileBrowserAction(f));
				}
			});
		}
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// Forwarded because the Link is the only visible child, and it would otherwise keep its
		// own font.
		link.setFont(font);
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
		if (this.file != null) {
			// The stored value stays raw; only the displayed name passes through
			// CPFormatter.getPath and transformMacRoot.
			String name = CPFormatter.getPath(this.file);
			name = SystemModel.transformMacRoot(name);
			if (SystemModel.getInstance().isServiceLocal()) {
				// Wrapping the whole name in <a> makes all of it an anchor, and a Link only fires
				// selection events for anchor text.
				SWTUtil.setText(link, "<a>" + name + "</a>");
			} else {
				SWTUtil.setText(link, name);
			}
		} else {
			// A null file clears the displayed text.
			SWTUtil.setText(link, "");
		}
	}

	public static void main(String[] args) {
		final AppComposite app = AppComposite.createApp();

		FileLink link = new FileLink(app, false);
		link.setFile("C:/Documents and Settings/sampleuser/");

		app.getShell().setSize(400, 300);

		app.run();
	}

}
