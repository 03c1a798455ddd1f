/*
 * Builds a help panel for adding a friend: a themed title and a two-column bulleted list whose
 * rows link to backup-inbound settings, link to attaching an archive, and take a friend code with
 * an Add button. Enter in the code field and the button both call clickAddFriend, which marks the
 * optional SubmitForm as loading and runs AddFriendAction with responseProxy; receiveMessage then
 * clears the field and reports success or errors. The panel also observes the local computer model
 * and rewrites the first link's text when its backup code changes.
 */
package com.ixlatra.desktop.task.friends;

import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.actions.AddFriendAction;
import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.SkinProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.AddFriendResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class FriendHelp extends AppComposite implements IModelObserver {

    private final CPGridFormBuilder form;

    private final GridFormBuilder listForm;

    private final Link helpStep2, helpStep3;

    private final Text helpStep4;

    private final Button helpStep4Button;

    private SubmitForm submitForm;

    /**
     * Last backup code shown in helpStep2; handleModelUpdate compares against it so unchanged text
     * is not rewritten.
     */
    private String backupCode;

    /**
     * Wraps this panel together with its display and is handed to AddFriendAction as the receiver
     * of its reply.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    public FriendHelp(final AppComposite parent) {
        super(parent, "FriendPanel", SWT.NONE);
        // Captured for the anonymous listeners below, where 'this' would be the listener.
        final FriendHelp self = this;
        Label lbl;

        final String appName = CPText.getAppName();

        form = new CPGridFormBuilder(this);
        form.layout().compact().spacing(4, 15);

        lbl = form.createLabel("helpTitle", appName);
        lbl.setFont(CPFont.TASK_TAB);
        Color themeFontColor = SkinProperties.getInstance().getThemeFontColor();
        lbl.setForeground(themeFontColor);

        listForm = form.createForm(2);

        // The first code comes from SocialNetworkModel, while later updates come from the
        // ComputerListModel computer observed below. When the code has no value, an empty string
        // is passed as the second format argument in its place.
        backupCode = SocialNetworkModel.getInstance().getMyComputer().getBackupCode();
        Object[] objects = (LangUtils.hasValue(backupCode) ? new Object[]{appName, backupCode} : new Object[]{appName, ""});
        lbl = listForm.createLabel("Global.list.bullet");
        listForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        helpStep2 = listForm.createLink("helpStep2", objects);
        helpStep2.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // open the settings panel on the general tab
                ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.GENERAL));
                // and then open the relevant dialog;
                ActionManager.run(new ShowSettingsBackupInboundDialogAction());
            }
        });
        listForm.layout(helpStep2).fill(true, false);

        // ////////////////////////////////////////////////////////////////////////
        lbl = listForm.createLabel("Global.list.bullet");
        listForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        helpStep3 = listForm.createLink("helpStep3");
        helpStep3.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Bring up an "Attach Archive" dialog
                ActionManager.run(new AttachArchiveAction());
            }
        });
        listForm.layout(helpStep3).fill(true, false);

        // ////////////////////////////////////////////////////////////////////////
        lbl = listForm.createLabel("Global.list.bullet");
        listForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        // Three columns put the label, the code field and the Add button on one row, which is why
        // this row's bullet is centred rather than top-aligned.
        GridFormBuilder step4Form = listForm.createForm(3);
        step4Form.layout().compact();
        lbl = step4Form.createLabel("helpStep4");
        helpStep4 = step4Form.createTextInput();
        new TextFilter(helpStep4).setToUpper(true); // using TextFilter to lock to upper-case...
        helpStep4.addKeyListener(new KeyListener() {
            @Override
            public void keyReleased(KeyEvent e) {
                // SWT reports Enter as '\r', so pressing Enter submits the same way the button
                // does.
                if (e.character == '\r') {
                    self.clickAddFriend();
                }
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }
        });
        helpStep4Button = step4Form.createButton("button.add");
        helpStep4Button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickAddFriend();
            }
        });
        listForm.layout(step4Form).fill(true, false);
        // SET LAYOUT FOR THE LIST
        listForm.layout().compact().spacing(4, 15);
        form.layout(listForm).fill(true, false);
        layout(true, true);

        // add this as observer of my computer to watch for backupcode updates
        ComputerListModel.getInstance().getMyComputer().addObserver(this);
        // The observer is removed on dispose so the computer model stops notifying a disposed
        // panel.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                ComputerListModel.getInstance().getMyComputer().removeObserver(self);
            }
        });
    }

    /**
     * No local check is made: the field text, upper-cased by the filter, is sent as typed even
     * when empty. The SubmitForm is set loading first and stays so until receiveMessage reports
     * back.
     */
    private void clickAddFriend() {
        if (submitForm != null) {
            submitForm.setLoading();
        }
        String lCode = SWTUtil.getText(helpStep4);
        ActionManager.run(new AddFriendAction(lCode, responseProxy));
    }

    public void setSubmitForm(SubmitForm submit) {
        this.submitForm = submit;
    }

    /**
     * The field is cleared on every reply. An empty error list counts as success and opens the
     * Friends view on the new friend's user id; otherwise the errors go to the SubmitForm, and
     * nothing is shown when none was set.
     */
    public void receiveMessage(AddFriendResponseMessage msg) {
        SWTUtil.setText(helpStep4, "");

        if (msg.getErrors().isEmpty()) {
            if (submitForm != null) {
                submitForm.showSuccess();
            }
            ActionManager.run(new ShowFriendsAction(msg.getFriendUserId()));
        } else {
            if (submitForm != null) {
                submitForm.showErrors(msg.getErrors());
            }
        }

    }

    public void handleModelUpdate(ComputerModel model) {
        // Only the local computer's updates matter; a changed code, including a change to or from
        // no value, reformats helpStep2 with the same arguments the constructor used.
        if (model.isSelf()) {
            String code = model.getBackupCode();
            if (!LangUtils.equals(code, backupCode)) {
                backupCode = code;
                final String appName = CPText.getAppName();
                Object[] objects = (LangUtils.hasValue(code) ? new Object[]{appName, backupCode} : new Object[]{appName, ""});
                String txt = listForm.getString("helpStep2", objects);
                SWTUtil.setText(helpStep2, txt);
            }
        }
    }

}
