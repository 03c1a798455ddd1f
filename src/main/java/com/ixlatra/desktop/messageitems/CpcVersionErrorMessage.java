package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.IComputer;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.AlertsListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Shown while the authority refuses this computer because one of the two runs an older version
 * than the other; hidden otherwise.
 */
public class CpcVersionErrorMessage extends MessageItem implements IModelObserver {

    private final ComputerModel cpc;

    public CpcVersionErrorMessage(Composite parent, ComputerModel cpc, AlertsListModel alerts) {
        super(parent, SWT.NONE, null);
        this.cpc = cpc;
        cpc.addObserver(this);
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                cpc.removeObserver(CpcVersionErrorMessage.this);
            }
        });
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.cpcVersionError.title");
    }

    /**
     * NEW_VERSION means the authority runs the newer version, OLD_VERSION an older one.
     */
    @Override
    public String generateBody() {
        final boolean newer = cpc.getDisconnectedCode() == IComputer.DisconnectedCode.NEW_VERSION;
        return Errors.get(newer ? CPErrors.Login.CPC_VERSION_NEW : CPErrors.Login.CPC_VERSION_OLD, cpc.getFullAddress());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.ERROR_STYLE;
    }

    public void handleModelUpdate(ComputerModel model) {
        final IComputer.DisconnectedCode code = model.getDisconnectedCode();
        final boolean versionError = code == IComputer.DisconnectedCode.NEW_VERSION
                || code == IComputer.DisconnectedCode.OLD_VERSION;
        if (versionError) {
            setMessageBody(generateBody());
        }
        if (versionError != getVisible()) {
            SWTUtil.setVisible(this, versionError);
            getParent().layout(true, true);
        }
    }
}
