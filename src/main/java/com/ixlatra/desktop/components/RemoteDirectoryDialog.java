/*
 * Shows a modal dialog for picking a directory on the remote side from a tree that is filled as
 * replies arrive. Requests go out through Services.sendLoadRemotePath, with the path and a parent
 * flag as context. Replies reach receiveMessage through responseProxy, and loadPaths merges them
 * into the tree. The first reply also expands the ancestors of the initially selected path and
 * selects it. OK stores the tree's current path in result and closes, while Cancel stores null, so
 * getResult is read once the dialog has closed.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.tree.RemoteDirectoryViewer;
import com.ixlatra.desktop.events.Publisher;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.client.BackupDirectoryFilter;
import com.ixlatra.service.ui.message.LoadRemotePathResponseMessage;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.i18n.Text;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RemoteDirectoryDialog extends CPDialog implements FormEvent.Listener, RemoteDirectoryViewer.Event.Listener {

    /**
     * Passes Services replies back to this dialog, built with the parent shell's Display.
     */
    protected final UIMessageReceiverProxy responseProxy;

    private static final int WIDTH = 560;

    private static final int HEIGHT = 390;

    private Label messageLabel;

    private RemoteDirectoryViewer tree;

    private SubmitForm submitForm;

    private String message;

    private final Publisher publisher = new Publisher();

    /**
     * Set after the first reply is processed, so the auto-expansion runs only once.
     */
    private boolean originalExpanded = false;

    private String original;

    private String result;

    public RemoteDirectoryDialog(Shell parent, String selected) {
        this(parent, null, selected);
    }

    public RemoteDirectoryDialog(Shell parent, String id, String selected) {
        super(parent, id, SWT.BORDER | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
        // original is the given path with its separators fixed and passed through
        // Path.getComparePath, or null when no path was given. It becomes the first request path
        // and the node to select.
        this.original = LangUtils.hasValue(selected) ? Path.getComparePath(FileUtility.fixSeparators(selected), true) : null;
        responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    @Override
    public void createControls(AppComposite app) {
        CPGridFormBuilder form = new CPGridFormBuilder(app);
        form.layout().columns(2);

        // A message given to setMessage before the controls are built replaces the default text
        // from getString.
        String m = LangUtils.hasValue(message) ? message : getString("message");
        messageLabel = form.createLabel();
        messageLabel.setText(m);
        form.layout(messageLabel).span(2).fill(true, false);

        tree = new RemoteDirectoryViewer(app);
        form.layout(tree.getTree()).span(2).fill(true, true);
        tree.addListener(getListener());

        submitForm = new SubmitForm(form.getComposite(), "button.ok", SubmitForm.CancelMode.CANCEL, 0, 0);
        form.layout(submitForm).compact().span(2).fill(true, false);
        submitForm.addListeners(this);

        // The first request carries the parent flag true. Later child requests pass false.
        sendLoadPath(original, true);
    }

    private void sendLoadPath(String path, boolean parent) {
        // The path and flag travel as request context and come back unchanged in the reply, which
        // tells receiveMessage what was asked for.
        Services.getInstance().sendLoadRemotePath(path, parent, new BackupDirectoryFilter(), responseProxy, new Object[] { path, parent });
    }

    public void receiveMessage(LoadRemotePathResponseMessage msg) {
        // The context layout must match sendLoadPath: the path at index 0 and the Boolean flag at
        // index 1.
        Object[] context = (Object[]) msg.getContext();
        final String path = (String) context[0];
        final boolean parent = (Boolean) context[1];
        loadPaths(path, parent, msg.getPaths());
    }

    @Override
    public Point getDefaultSize() {
        return new Point(WIDTH, HEIGHT);
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addListener(IListener l, Class eventClassType) {
        publisher.addListener(l, eventClassType);
    }

    public void removeListener(IListener l) {
        publisher.removeListener(l);
    }

    public void sendEvent(IEvent event) {
        publisher.send(event);
    }

    // - FormEvent.Listener

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // The result is whatever path the tree reports as current when OK is pressed.
        result = tree.getPath();
        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        result = null;
        close();
    }

    // - RemoteDirectoryViewer.Event.Listener

    @Override
    public void handleEvent(RemoteDirectoryViewer.Event.LoadChildrenEvent event) {
        // Fired when the viewer needs a node's children. The reply then marks that node's children
        // as loaded.
        sendLoadPath(event.getPath(), false);
    }

    public void loadPaths(String path, boolean parents, List<RemotePath> paths) {
        // Replies can arrive after the dialog has closed, and they are dropped then instead of
        // touching the disposed tree.
        if (getShell().isDisposed()) {
            return;
        }

        // Adds the returned entries, marks the requested path's children as loaded, and refreshes
        // the viewer.
        tree.addRemotePath(paths);
        tree.setChildrenLoaded(path);
        tree.refresh();

        // This branch expands and selects the tree only for the first reply, after which
        // originalExpanded is set to true.
        if (!originalExpanded && LangUtils.hasValue(original)) {
            RemotePath remotePath = tree.getRemotePath(path);
            if (remotePath != null) {
                String parentFilename = remotePath.getParentPath();
                if (parentFilename != null) {
                    RemotePath parentPath = tree.getRemotePath(parentFilename);
                    if (parentPath != null) {
                        // Only the ancestors are expanded here. The node itself is selected below,
                        // with reveal true so it is scrolled into view.
                        expandPath(parentPath);
                    }
                }
                // select this path
                tree.setSelection(new StructuredSelection(remotePath), true);
            }
            originalExpanded = true;
        }
    }

    private void expandPath(RemotePath remotePath) {
        if (remotePath == null)
            return;

        // Recurses toward the root before expanding, so outer folders open before inner ones. The
        // walk stops at the first ancestor the tree does not hold, because getRemotePath then
        // returns null.
        String parentFilename = remotePath.getParentPath();
        if (parentFilename != null) {
            RemotePath parentPath = tree.getRemotePath(parentFilename);
            expandPath(parentPath);
        }

        // expand
        tree.setExpandedState(remotePath, true);
    }

    public static void main(String[] args) {
        Text.setInstance(CPText.getTextInstance());

        final AppComposite app = AppComposite.createApp();

        CPGridFormBuilder form = new CPGridFormBuilder(app);

        Button b = form.createButton("!Show");
        final Label l = form.createLabel();

        // The two-argument constructor is used, so this string is the initially selected path and
        // the id is null.
        final RemoteDirectoryDialog dialog = new RemoteDirectoryDialog(app.getShell(), "RemoteDirectoryDialog");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dialog.open();
                String value = dialog.getResult();
                // A null result, as after Cancel, is shown as an empty label.
                l.setText(value != null ? value : "");
                app.layout(true, true);
            }
        });

        app.run();
    }
}
