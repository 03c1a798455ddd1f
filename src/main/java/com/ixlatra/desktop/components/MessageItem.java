/*
 * Base for a styled notification box with a title, rich body text and an optional close button,
 * built around an IAlert. Subclasses supply the style, title and body, and may add a button row
 * through createButtonForm. Nothing is built until create runs, after which setMessageTitle and
 * setMessageBody can change the text. Body links are routed by scheme to a browser action, the
 * system launcher, a show-panel event or an Action created by class name. Close and show-panel
 * events reach listeners registered with addListener. A main method opens a window showing one
 * item for a SystemErrorAlert.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.SystemErrorAlert;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.messageitems.MessageItemFactory;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;

import java.util.Properties;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class MessageItem extends StyleableGroup implements TextComposite.Event.Listener {

    private static final Logger log = LoggerFactory.getLogger(MessageItem.class);

    protected final IAlert alert;

    /**
     * Created only when the style includes SWT.CLOSE; otherwise it stays null.
     */
    protected ImageButton closeButton;

    /**
     * Set in create, so setMessageTitle and setMessageBody need create to have run first.
     */
    private Label titleLabel;
    private TextComposite bodyText;

    public MessageItem(Composite parent, int style, IAlert alert) {
        super(parent, style);
        this.alert = alert;
    }

    public void create() {
        // Children inherit the background, and the subclass's style supplies the fill, border,
        // header and body look.
        this.setBackgroundMode(SWT.INHERIT_DEFAULT);

        final MessageItemStyle messageItemStyle = this.getMessageItemStyle();

        this.setFillColor(messageItemStyle.getFillColor());
        this.setBorderColor(messageItemStyle.getBorderColor());

        final CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().margin(CPLayout.Portlet.MARGINS.left, 5, 5, 20);

        final GridFormBuilder titleForm = form.createForm(2);
        titleForm.layout().compact();
        form.layout(titleForm).fill(true, false);

        titleForm.getComposite().setBackground(messageItemStyle.getFillColor());

        this.titleLabel = titleForm.createLabel();
        titleForm.layout(this.titleLabel).align(SWT.DEFAULT, SWT.TOP).fill(true, false).indent(0, 5);
        this.titleLabel.setFont(messageItemStyle.getHeaderFont());
        this.titleLabel.setForeground(messageItemStyle.getHeaderColor());
        this.titleLabel.setBackground(messageItemStyle.getFillColor());

        // The SWT.CLOSE bit decides whether a close button exists, and addListener checks the same
        // bit.
        if ((getStyle() & SWT.CLOSE) != 0) {
            this.closeButton = titleForm.createImageButton(messageItemStyle.getCloseButtonSkin());
            titleForm.layout(this.closeButton).align(SWT.RIGHT, SWT.TOP);
            this.closeButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    MessageItem.this.sendEvent(new Event.MessageItemCloseEvent(MessageItem.this));
                }
            });
        }

        final String fontName = messageItemStyle.getTextFontName();
        // Regular, bold, italic and bold-italic variants of the style's font are passed so the
        // body can render each of them.
        this.bodyText = form.createTextComposite("", CPFont.getFont(fontName), CPFont.getBold(fontName), CPFont.getItalic(fontName), CPFont.getBoldItalic(fontName));

        form.layout(this.bodyText).fill(true, false);
        this.bodyText.setForeground(messageItemStyle.getTextColor());
        this.bodyText.setBackground(messageItemStyle.getFillColor());
        this.bodyText.addListener(this.listener);

        // A null result means the item has no button row.
        AbstractFormBuilder buttonForm = createButtonForm(form);
        if (buttonForm != null) {
            buttonForm.getComposite().setBackground(messageItemStyle.getFillColor());
        }

        // Text is set only after all widgets exist, and the parent is then laid out again so the
        // item gets its size.
        String title = this.generateTitle();
        this.titleLabel.setText(title);
        String message = this.generateBody();
        this.bodyText.setText(message);

        this.getParent().layout(true, true);
    }

    /**
     * Override to create button forms for this message item.
     */
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        return null;
    }

    @Override
    public void handleEvent(TextComposite.Event.TextComponentLinkClickEvent event) {
        // Only the scheme test uses the lower-cased copy; each branch passes on the original href.
        String prefix = event.getHref().toLowerCase();

        if (prefix.startsWith("url.")) {
            boolean secure = false;
            ActionManager.run(new LaunchBrowserAction(event.getHref(), true, false));
        } else if (prefix.startsWith("http://") || prefix.startsWith("https://")) {
            Program.launch(event.getHref());
        } else if (prefix.startsWith("file://")) {
            Program.launch(event.getHref());
        } else if (prefix.startsWith("panel://")) {
            String panelName = event.getHref().substring("panel://".length());
            String tabName = null;
            int panelIndex = "panel://".length();
            int poundIndex = event.getHref().indexOf('#');
            if (poundIndex > panelIndex) {
                panelName = event.getHref().substring("panel://".length(), poundIndex);
                tabName = event.getHref().substring(poundIndex + 1);
            }
            this.sendEvent(new Event.MessageItemShowPanelEvent(this, panelName, tabName));
        } else if (prefix.startsWith("action://")) {
            // The rest of the href is a class name, loaded without initialising it. It must be an
            // Action subclass with a no-argument constructor. Any failure is logged as a warning
            // and nothing runs.
            String actionName = event.getHref().substring("action://".length());
            try {
                Class<? extends Action> cls = Class.forName(actionName, false, MessageItem.class.getClassLoader()).asSubclass(Action.class);
                Action factory = cls.newInstance();
                ActionManager.run(factory);
            } catch (Exception e) {
                log.warn("Unable to run action, action=" + event.getHref() + ", error=" + e.getMessage(), e);
            }
        }

    }

    public String getMessageId() {
        // Returns an empty string when there is no alert.
        if (this.alert == null) {
            return "";
        }
        return this.alert.getGuid();
    }

    /**
     * Close events are subscribed only when the item can close, while show-panel events are
     * subscribed in every case.
     */
    public void addListener(IListener l) {
        if ((getStyle() & SWT.CLOSE) != 0) {
            addListener(l, Event.MessageItemCloseEvent.class);
        }
        addListener(l, Event.MessageItemShowPanelEvent.class);
    }

    public abstract MessageItemStyle getMessageItemStyle();

    public abstract String generateTitle();

    public abstract String generateBody();

    public void setMessageTitle(String title) {
        this.titleLabel.setText(title);
    }

    public void setMessageBody(String body) {
        this.bodyText.setText(body);
    }

    /**
     * Events a MessageItem sends; Listener is what a receiver of both kinds implements.
     */
    public static interface Event {

        public static class MessageItemCloseEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -4534822027065329661L;

            public MessageItemCloseEvent(Object source) {
                super(source);
            }
        }

        public static interface Listener {
            public void handleEvent(MessageItemCloseEvent event);

            public void handleEvent(MessageItemShowPanelEvent event);
        }

        public static class MessageItemShowPanelEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -4534822027065329661L;

            private final String panelName;
            private final String tabName;

            public MessageItemShowPanelEvent(Object source, String panelName, String tabName) {
                super(source);
                this.panelName = panelName;
                this.tabName = tabName;
            }

            public String getPanelName() {
                return this.panelName;
            }

            public String getTabName() {
                return this.tabName;
            }
        }
    }

    /**
     * Test Harness
     */
    public static void main(String[] args) {
        final Display display = new Display();
        CPFont.loadFonts(display, new Properties());

        final Shell shell = new Shell(display, SWT.MIN | SWT.CLOSE | SWT.RESIZE);
        shell.setLayout(new GridLayout());
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(SWT.INHERIT_NONE);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        final MessageItem mi = MessageItemFactory.createMessageItem(shell, null, new SystemErrorAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        shell.setSize(600, 500);
        shell.open();
        // Standard SWT event loop: it sleeps while no events wait and ends once the shell is
        // disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
