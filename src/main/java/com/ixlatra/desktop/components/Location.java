/*
 * Displays a destination path with a browse button. While a copy job with tasks is tracked, it
 * swaps the browse button for a progress bar, a cancel button, a status line and an expandable
 * grid of remaining and completed files and sizes. It listens to Services for
 * CopyJobResponseMessage replies and schedules a periodic UIRequestCopyJobEvent, which asks for
 * job status while the job runs, plus a one-minute refresh. Replies, refreshes and setFile all
 * pass through setJob, which recomputes the shown state. A finished, error-free job is cancelled
 * on the service side and cleared locally. Choosing a directory sends a modify event to listeners
 * added with addFormListeners.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.renrilin.io.CopyJob;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class Location extends AppComposite {
    private static final Logger log = LoggerFactory.getLogger(Location.class);
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    /**
     * Scheduled on the poller period read from DesktopProperties under this class's name; its
     * handler requests an update only while the tracked job runs.
     */
    public static class UIRequestCopyJobEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = 8278071862096130790L;

        public UIRequestCopyJobEvent(AppComposite source) {
            super(source);
        }
    }

    /**
     * file is the destination shown when no job is tracked; job is the tracked copy, null when
     * idle.
     */
    protected String file;
    protected CopyJob job;

    private final CPGridFormBuilder form;

    private final CPFormBuilder topForm;
    private final FileLink location;
    private final ImageButton locationButton;

    private final CPFormBuilder progressForm;
    private final ProgressBar progress;
    private final ImageButton pauseButton;
    private final Label statusLine;
    private final ImageButton expandButton;

    private final GridFormBuilder detailForm;
    private final Label detailTodoName;
    private final Label detailTodoValue;
    private final Label detailCompletedName;
    private final Label detailCompletedValue;

    public Location(AppComposite parent, boolean launchParent) {
        super(parent, parent.getId() + ".location", SWT.NONE);

        final Location self = this;

        this.form = new CPGridFormBuilder(this);
        this.form.layout().compact();

        // Top

        this.topForm = new CPFormBuilder(this.form.createChild());
        this.form.layout(this.topForm).fill(true, false);
        this.topForm.layout().compact();

        this.location = this.topForm.createFileLink(launchParent);
        this.locationButton = this.topForm.createImageButton(CPImage.getButtonSkin("button_browse"));
        this.locationButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                self.browse();
            }
        });
        // The link's top is attached 5 pixels below the button's top, so its text lines up with
        // the button at the right edge.
        this.topForm.layout(this.location).leftEdge().top(new FormAttachment(this.locationButton, 5, SWT.TOP)).extend(this.locationButton);
        this.topForm.layout(this.locationButton).rightEdge();

        // Progress

        this.progressForm = new CPFormBuilder(this.form.createChild());
        this.progressForm.layout().compact();
        this.form.layout(this.progressForm).fill(true, false);

        this.progress = this.progressForm.createProgress(CPImage.getProgressSkin("progress_inactive"));
        this.pauseButton = this.progressForm.createImageButton("button_stop");
        // Cancels the job on the service and clears it locally through sendCancelCopyJob.
        this.pauseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.sendCancelCopyJob(self.getJob());
            }
        });
        this.statusLine = this.progressForm.createLabel();
        this.statusLine.setForeground(CPColor.FADED_TEXT);
        this.statusLine.setFont(CPFont.SMALL);
        this.expandButton = this.progressForm.createImageButton("button_detailsLess");
        this.expandButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.toggleDetail();
            }
        });

        // Detail

        AppComposite c = this.progressForm.createChild("detail");

        this.detailForm = new CPGridFormBuilder(c);
        this.detailForm.layout().compact().spacing(5, 5).columns(3);

        this.detailForm.setFont(CPFont.SMALL);
        this.detailForm.setColor(CPColor.FADED_TEXT);

        this.detailTodoName = this.detailForm.createLabel();
        this.detailTodoValue = this.detailForm.createLabel();
        this.detailCompletedName = this.detailForm.createLabel();
        this.detailCompletedValue = this.detailForm.createLabel();

        this.progressForm.layout(this.progress).leftEdge().right(new FormAttachment(this.pauseButton, -5, SWT.LEFT));
        this.progressForm.layout(this.pauseButton).spacing(0, 2).rightEdge(this.progress);
        this.progressForm.layout(this.statusLine).spacing(0, 2).below(this.progress);
        this.progressForm.layout(this.expandButton).spacing(4, 0).after(this.statusLine);
        // The detail grid sits below the status line and stretches to the right and bottom edges;
        // showDetail decides whether it takes part in layout.
        this.progressForm.layout(this.detailForm.getComposite()).spacing(0, 5).below(this.statusLine).rightEdge().bottomEdge();

        this.detailForm.layout(this.detailTodoValue).fill(true, false).span(2);
        this.detailForm.layout(this.detailCompletedValue).fill(true, false).span(2);

        // The details start collapsed.
        this.showDetail(false);

        // The listener is removed on dispose so Services stops delivering replies to this widget
        // after it is gone.
        Services.getInstance().addListener(this.getListener(), CopyJobResponseMessage.class);
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                Services.getInstance().removeListener(self.getListener());
            }
        });
        // The refresh event is scheduled every 60000 ms, one minute.
        long pollerPeriod = DesktopProperties.getInstance().getPollerPeriod(UIRequestCopyJobEvent.class.getName());
        this.scheduleEvent(UIRequestCopyJobEvent.class, pollerPeriod);
        this.scheduleRefresh(60000L);

        // With no job, setJob hides the progress form, shows the browse button and puts file into
        // the link.
        this.setJob(null);
    }

    public boolean browse() {
        // The dialog opens at the current link value, and its result is null when nothing was
        // chosen.
        RemoteDirectoryDialog dialog = new RemoteDirectoryDialog(this.getShell(), this.getId() + ".browse", this.getFile());
        dialog.open();
        String selectedDirectory = dialog.getResult();
        if (selectedDirectory != null) {
            this.submit(selectedDirectory);
        }
        return selectedDirectory != null;
    }

    /**
     * Records the destination, then sends a modify event to the top form's listeners so owners
     * learn of the change.
     */
    protected void submit(final String destination) {
        this.setFile(destination);

        Event e = new Event();
        e.widget = this;
        TypedEvent te = new TypedEvent(e);
        this.topForm.sendModifyEvent(te);
    }

    protected void sendRequestCopyJob() {
        // With no tracked job, nothing is sent.
        if (this.job != null) {
            Services.getInstance().sendCopyJobRequest(this.job.getId());
        }
    }

    public void handleEvent(CopyJobResponseMessage response) {
        // Replies for other jobs are ignored. The match is by id, so a reply for the same job
        // replaces the local object outright.
        if (this.job != null && response.getJob() != null && response.getJob().getId() == this.job.getId()) {

            this.setJob(response.getJob());

            layout(true, true);
        }
    }

    protected void sendCancelCopyJob(CopyJob j) {
        if (j != null) {
            Services.getInstance().sendCopyJobCancelRequest(j.getId());
        }
        // Runs even when j is null, so the view falls back to showing file.
        this.setJob(null);
    }

    private void toggleDetail() {
        // Flips the current visibility of the detail composite, then lays out the parent so the
        // container resizes.
        this.showDetail(!this.detailForm.getComposite().isVisible());
        this.layoutParent();
    }

    private void showDetail(boolean show) {
        this.progressForm.layout(this.detailForm.getComposite()).include(show);

        // Set button skin

        if (show) {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore"));
        } else {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess"));
        }
    }

    /**
     * Re-applies the same job so the status and detail text are recomputed each minute even
     * without new replies.
     */
    public void handleEvent(com.renrilin.swt.component.AppComposite.UIRefreshEvent event) {
        if (this.job != null) {
            this.setJob(this.job);
            this.layout(true, true);
        }
    }

    public void handleEvent(UIRequestCopyJobEvent event) {
        if (this.job != null && this.job.isRunning()) {
            this.sendRequestCopyJob();
        }
    }

    public String getFile() {
        // An empty link value is reported as null. The link may show a running job's destination
        // rather than file.
        if (LangUtils.hasValue(this.location.getFile())) {
            return this.location.getFile();
        }

        return null;
    }

    public void setFile(String file) {
        this.file = file;
        // Re-running setJob with the current job makes an idle view put the new file into the
        // link.
        this.setJob(this.job);
    }

    public CopyJob getJob() {
        return this.job;
    }

    protected void setJob(CopyJob job) {
        // A canceled job is dropped when nothing is tracked. A canceled job equal to the tracked
        // one ends tracking. Any other value replaces the tracked job.
        if (this.job == null && job != null && job.isCanceled()) {
            // no current job and the new one is canceled so ignore it
            return;
        }
        if (job != null && job.isCanceled() && job.equals(this.job)) {
            // our local job is canceled and probably done so set to null and then lets display file setting
            this.job = null;
        } else {
            this.job = job;
        }

        if (log.isTraceEnabled()) {
            log.trace("" + this.job);
        }

        // Update progress bar

        boolean show = (this.job != null && !this.job.getTasks().isEmpty());
        // firstShow is true when the progress form's visibility is about to change; that case
        // takes layoutParent below instead of a plain relayout.
        boolean firstShow = this.progressForm.isVisible() != show;
        this.form.layout(this.progressForm).include(show);
        // The browse button is hidden whenever progress is shown.
        this.topForm.layout(this.locationButton).visible(!show);

        if (show) {
            assert (this.job != null);
            assert (!this.job.isCanceled());

            List<CopyJob.CopyTask> tasks = this.job.getTasks();
            assert (!tasks.isEmpty());

            // While progress shows, the link displays the first task's destination.
            String destination = tasks.get(0).getDestination();
            this.location.setFile(destination);

            double ratio = this.getRatio();
            this.progress.setCompleteRatio(ratio);

            if (this.job.isRunning()) {
                this.progress.setSkin(CPImage.getProgressSkin("progress_active"));
            } else {
                this.progress.setSkin(CPImage.getProgressSkin("progress_inactive"));
            }

            this.refreshStatus();

            // Detail

            int files = this.job.getTotalNumFiles() - this.job.getCompletedNumFiles();
            String filesString = CPText.getPlural("file", files).toLowerCase();
            long size = this.job.getTotalNumBytes() - this.job.getCompletedNumBytes();
            String sizeString = Formatter.getFileSizeString(size);
            String label = this.detailForm.getString("todo");

            double rate = this.job.getRateInBytesPerSec();
            this.detailTodoName.setText(label);
            // The rate is shown only while the job runs and CPRule accepts the rate; otherwise the
            // plain size template is used.
            if (this.job.isRunning() && CPRule.isRateValid(rate)) {
                String rateString = Formatter.getFileSizeStringAsBits((long) rate);
                String value = this.detailForm.getString("backupSize.active", filesString, sizeString, rateString);
                this.detailTodoValue.setText(value);
            } else {
                String value = this.detailForm.getString("backupSize", filesString, sizeString);
                this.detailTodoValue.setText(value);
            }

            files = this.job.getCompletedNumFiles();
            filesString = CPText.getPlural("file", files).toLowerCase();
            size = this.job.getCompletedNumBytes();
            sizeString = Formatter.getFileSizeString(size);
            label = this.detailForm.getString("completed");
            String value = this.detailForm.getString("backupSize", filesString, sizeString);
            this.detailCompletedName.setText(label);
            this.detailCompletedValue.setText(value);

            // Here job is the same object as this.job, since show is true only after this.job was
            // set to it. sendCancelCopyJob calls setJob(null) in turn, which hides the progress
            // form. For a SourceManifestCopyJob, its destination then becomes file and another
            // setJob(null) shows it in the link.
            if (job.isDone() && !job.isError()) {
                // The copy has been completed, tell the backup service to cancel it and reset the job here
                sendCancelCopyJob(job);

                // A source selection copy keeps its destination as the file setting and the job is cleared
                if (job instanceof SourceManifestCopyJob) {
                    SourceManifestCopyJob sjob = (SourceManifestCopyJob) job;
                    String dest = sjob.getDestination();
                    file = dest;
                    setJob(null);
                }
            }
        } else if (this.job == null && LangUtils.compare(this.location.getFile(), this.file, true) != 0) {
            this.location.setFile(this.file);
        }

        if (firstShow) {
            this.layoutParent();
        } else {
            this.getParent().layout(true, true);
        }
    }

    /**
     * Returns 0 when there is no job or its rate is not valid, and refreshStatus then shows the
     * inactive text; otherwise it returns the job's duration in milliseconds.
     */
    private long getDuration() {
        if (this.job == null) {
            return 0;
        }
        double rate = this.job.getRateInBytesPerSec();
        if (!CPRule.isRateValid(rate)) {
            return 0;
        }
        return this.job.getDurationInMillis();
    }

    /**
     * Gives the fraction of bytes copied, with a guard against dividing by zero; for example, 250
     * of 1000 bytes gives 0.25.
     */
    private double getRatio() {
        if (this.job == null) {
            return 0;
        }
        if (this.job.getTotalNumBytes() == 0) {
            return 0;
        }

        return (double) this.job.getCompletedNumBytes() / this.job.getTotalNumBytes();
    }

    /**
     * Needs a non-null job; it is called only from setJob when progress is shown.
     */
    private void refreshStatus() {
        String sts = "";
        if (this.job.isDone() && this.job.isError()) {
            this.statusLine.setForeground(CPColor.SEVERE_RED);
            // The message key is built from the first error's enum name under the CopyJob.Error
            // prefix.
            String msg = this.progressForm.getString("CopyJob.Error." + this.job.getFirstError().name());
            sts = this.progressForm.getString("status.error", msg);
        } else {
            this.statusLine.setForeground(CPColor.FADED_TEXT);

            long duration = this.getDuration();
            if (duration > 0) {
                String durationString = CPText.getElapsedTimeString(this.getDuration());
                sts = this.progressForm.getString("status.remaining", durationString);
            } else {
                sts = this.progressForm.getString("status.inactive");
            }
        }
        this.statusLine.setText(sts);
    }

    /**
     * Only the browse button changes; super.setEnabled is not called, so the other children keep
     * their state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.locationButton.setEnabled(enabled);
    }

    public void addFormListeners(FormEvent.Listener... listeners) {
        this.topForm.addListeners(listeners);
    }

}
