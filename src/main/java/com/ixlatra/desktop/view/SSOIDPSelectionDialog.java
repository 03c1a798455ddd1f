/*
 * Shows a modal dialog listing named SSO identity providers in a combo and keeps the URL of the
 * chosen one for the caller to read after it closes. createControls fills the combo and idpUrls
 * together, skipping pairs with an empty name or URL. The modify and submit handlers then map the
 * combo's selection index to a URL. Cancel clears it. Callers open the dialog and then call
 * getSelectedUrl.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal picker returning the URL of the chosen SSO identity provider, or null when cancelled or
 * nothing is chosen.
 */
public class SSOIDPSelectionDialog extends CPDialog implements FormEvent.Listener {

    private CPGridFormBuilder form;
    private Combo ssoIdpsField;
    private String selectedUrl;

    private SubmitForm submit;

    /**
     * Each pair holds a display name (getOne) and a URL (getTwo); it is read only while building
     * the combo.
     */
    private final List<Pair<String, String>> idps;
    private final List<String> idpUrls = new ArrayList<>();

    public SSOIDPSelectionDialog(Shell parent, List<Pair<String, String>> idps) {
        super(parent, "LoginPanel.sso", SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
        this.idps = idps;
        this.selectedUrl = null;
    }

    @Override
    public void createControls(AppComposite view) {
        form = new CPGridFormBuilder(view);
        form.addListeners(this);

        form.layout().columns(2).spacing(8);
        Label label = form.createLabel("LoginPanel.sso.ssoIdpListLabel");
        setText(CPText.getString("LoginPanel.sso.title"));
        label.setText(CPText.getString("LoginPanel.sso.ssoIdpListLabel"));
        form.layout(label).span(2);
        ssoIdpsField = form.createCombo();
        for (Pair<String,String> idp : idps) {
            String idpName = idp.getOne();
            String idpUrl = idp.getTwo();
            // Skipping entries here makes combo indexes differ from list indexes, so the handlers
            // look up URLs in idpUrls, which holds one entry per combo item.
            if (!LangUtils.hasValue(idpName) || !LangUtils.hasValue(idpUrl)) {
                continue;
            }
            ssoIdpsField.add(idpName);
            idpUrls.add(idpUrl);
        }

        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2);
        submit.addListeners(this);
        // Submit is enabled even with an empty combo or no selection; the submit handler then
        // keeps whatever selectedUrl already holds.
        submit.setEnabled(true);

        // Lays the parent out again, so the newly added label, combo and buttons are sized.
        getParent().layout(true, true);
    }

    public String getSelectedUrl() {
        return selectedUrl;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        final int idx = ssoIdpsField.getSelectionIndex();
        // With no selection the index is -1 and selectedUrl is left as is, which is null unless a
        // modify event already set it.
        if (idx >= 0) {
            selectedUrl = idpUrls.get(idx);
        }

        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // getSelectionIndex returns -1 when nothing is selected, and idpUrls.get(-1) throws.
        final int idx = ssoIdpsField.getSelectionIndex();
        selectedUrl = idpUrls.get(idx);
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // Clears any URL a modify event already stored, so the caller sees null after cancelling.
        selectedUrl = null;
        close();
    }

}
