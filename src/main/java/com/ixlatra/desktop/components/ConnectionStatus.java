/*
 * Shows one computer's connection state as text, with a Retry button beside it. The text is
 * rebuilt from ComputerListModel and the computer's timestamps whenever the ComputerModel notifies
 * this observer, and also on the UI refresh event, so elapsed times advance without any model
 * change. Retry asks Services to connect to that computer's guid, and the button is hidden while
 * the computer is connected.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.service.CPText;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Time;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class ConnectionStatus extends AppComposite implements IModelObserver {
    private static final Logger log = LoggerFactory.getLogger(ConnectionStatus.class);

    /**
     * The observed computer, set once in the constructor and unregistered on dispose.
     */
    private ComputerModel computer;
    private final CPGridFormBuilder form;
    private final Text connectionStatus;
    private final Button retryButton;

    public ConnectionStatus(AppComposite parent, ComputerModel lComputer) {
        // Takes the parent's id and background, so the row looks like part of the parent.
        super(parent, parent.getId(), SWT.NONE);
        setBackground(parent.getBackground());
        final ConnectionStatus self = this;
        this.computer = lComputer;

        form = new CPGridFormBuilder(this);
        form.layout().compact().columns(2);

        connectionStatus = form.createTextInputReadOnly();
        form.layout(connectionStatus).fill(true, false).indent(0, 1);
        retryButton = form.createButton("connection.retry");

        retryButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (self.computer == null) {
                    return;
                }
                log.info("User clicked 'Retry' for guid=" + self.computer.getGuid());
                Services.getInstance().sendComputerConnect(self.computer.getGuid());
            }
        });

        computer.addObserver(this);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                self.computer.removeObserver(self);
            }
        });

        // Fills in the text once at construction instead of waiting for the first model change.
        handleModelUpdate(computer);

        /*
         * <p>Schedule regular refresh so that the connected/disconnection
         * message is continually up-to-date.</p>
         */
        scheduleRefresh(Time.MINUTE);
    }

    public void handleModelUpdate(ComputerModel model) {
        refreshStatus();
        layout(true, true);
    }

    /**
     * Runs the same refresh as a model update, so the connected-for or reconnect text stays
     * current.
     */
    public void handleEvent(AppComposite.UIRefreshEvent event) {
        refreshStatus();
        layout(true, true);
    }

    private void refreshStatus() {
        if (computer == null) {
            return;
        }

        boolean connected = ComputerListModel.getInstance().isConnected(computer);
        String connectedText;
        if (connected) {
            // A connect time of zero or less counts as unknown, so a text without a duration is
            // shown.
            if (computer.getConnectedTimeInMillis() <= 0) {
                connectedText = CPText.getString("connection.connectedUnknownDuration");
            } else {
                // Example: connected at 10:00 and refreshed at 10:05 gives a duration of 300000
                // ms, formatted as elapsed text into connection.connected.
                long duration = Time.getNowInMillis() - computer.getConnectedTimeInMillis();
                String duractionText = CPText.getElapsedTimeString(duration, true);
                connectedText = CPText.getString("connection.connected", duractionText);
            }
        } else {
            // The time from now until the computer's reconnect time; once that time has passed,
            // the duration is negative.
            long duration = computer.getReconnectTime() - Time.getNowInMillis();
            String duractionText = CPText.getElapsedTimeString(duration, true);
            connectedText = CPText.getString("connection.disconnected", duractionText);
        }
        SWTUtil.setText(connectionStatus, connectedText);
        // Retry shows only while the computer is disconnected.
        form.layout(retryButton).visible(!connected);

    }
}
