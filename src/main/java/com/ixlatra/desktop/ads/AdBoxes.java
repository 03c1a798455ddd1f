/*
 * Stacks three AdBox widgets in a column, fed by an AdFeeder, and keeps the column hidden until a
 * non-empty feed arrives. It observes the feeder, the license model and the system model. The
 * system model supplies the feed URL, an authorized ad-free license disposes the column, and each
 * feed update fills the boxes from the bottom (ad3) upward. After layout it measures how many
 * boxes fit, may enlarge the shell slightly to make room for a second box, starts each shown ad
 * and sets the upper boxes visible or hidden. Disposal unregisters all three observers and stops
 * the feeder.
 */
package com.ixlatra.desktop.ads;

import com.ixlatra.common.perm.C42PermissionPro;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.watcher.SystemWatcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class AdBoxes extends AppComposite implements IModelObserver {

    private final AdFeeder feeds = new AdFeeder();

    private final FormBuilder form;

    private final AdBox ad1;

    private final AdBox ad2;

    private final AdBox ad3;

    /**
     * Gap between stacked boxes; the height arithmetic in handleModelUpdate(AdFeeder) uses it too.
     */
    private static final int SPACING = 10; // in pixels

    public AdBoxes(Composite parent) {
        super(parent);
        final AdBoxes self = this;

        this.form = new FormBuilder(this);
        form.layout().compact().margin(17, 0, 0, 10).spacing(SPACING);
        form.setFont(CPFont.SMALL);

        this.ad1 = new AdBox(this);
        this.ad2 = new AdBox(this);
        this.ad3 = new AdBox(this);

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // Equality means Ctrl alone advances the feed; Ctrl with another modifier, or no
                // modifier, reloads it.
                if (e.stateMask == SWT.CTRL) {
                    feeds.next();
                } else {
                    feeds.reload();
                }
            }
        });

        // ad3 is pinned to the bottom with ad2 and ad1 stacked above it, so the column fills from
        // the bottom and ad3 is always the box that gets filled first.
        form.layout(ad1).size(170, SWT.DEFAULT).above(ad2);
        form.layout(ad2).size(170, SWT.DEFAULT).above(ad3);
        form.layout(ad3).size(170, SWT.DEFAULT).bottomEdge();

        // Kept hidden until handleModelUpdate(AdFeeder) has a non-empty feed to show.
        SWTUtil.setVisible(this, false);

        feeds.addObserver(this);
        LicenseModel.getInstance().addObserver(this);
        SystemModel.getInstance().addObserver(this);

        // Without removal, the feeder and both model singletons would keep references to this
        // widget and call into it after it is disposed.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                feeds.removeObserver(self);
                LicenseModel.getInstance().removeObserver(self);
                SystemModel.getInstance().removeObserver(self);
                feeds.stop();
            }
        });
    }

    public void start() {
        feeds.start();
    }

    /*
     * @see com.ixlatra.desktop.interfaces.IModelObserver#handleModelUpdate(com.ixlatra.desktop.model.SystemModel)
     */
    public void handleModelUpdate(SystemModel model) {
        // Once disposed, the method returns before touching any widget.
        if (isDisposed()) {
            return;
        }
        String url = model.getAdFeedUrl();
        // An empty URL keeps whatever URL the feeder already has.
        if (LangUtils.hasValue(url)) {
            feeds.setUrl(url);
        }
    }

    /*
     * @see com.ixlatra.desktop.interfaces.IModelObserver#handleModelUpdate(com.ixlatra.desktop.model.LicenseModel)
     */
    public void handleModelUpdate(LicenseModel model) {
        // An unauthorized license changes nothing, and the ads stay in place.
        if (isDisposed() || !model.isAuthorized()) {
            return;
        }
        boolean adFree = model.isAuthorized(C42PermissionPro.CPD.ADFREE);
        if (adFree) {
            // Disposal fires the dispose listener, which unregisters the observers and stops the
            // feeder.
            dispose();
        }
    }

    public void handleModelUpdate(AdFeeder feeder) {
        if (isDisposed()) {
            return;
        }

        AdFeed feed = feeder.getFeed();
        List<Ad> ads = feed.getAds();
        // An empty feed only hides the column; each box keeps its previous ad.
        if (ads.isEmpty()) {
            if (this.isVisible()) {
                SWTUtil.setVisible(this, false);
            }
            return;
        }
        Ad ad = ads.get(0);
        ad3.setAd(ad, feed.getRedirectUrl());

        // With fewer ads than boxes, the box is filled from feeds.getRandomAd, which is given the
        // ads already placed. A null result leaves ad2 (and ad1) holding their earlier ads.
        ad = (ads.size() >= 2) ? ads.get(1) : feeds.getRandomAd(Arrays.asList(ad3.getAd()));
        if (ad != null) {
            ad2.setAd(ad, feed.getRedirectUrl());

            ad = (ads.size() >= 3) ? ads.get(2) : feeds.getRandomAd(Arrays.asList(ad3.getAd(), ad2.getAd()));
            if (ad != null) {
                ad1.setAd(ad, feed.getRedirectUrl());
            }
        }

        // The layout has to run first so that the getSize calls below reflect the new ads.
        this.layout(true, true);
        Shell s = getShell();
        int monitorHeight = s.getMonitor().getClientArea().height;
        int maxGrowHeight = Math.max(0, monitorHeight - s.getSize().y);
        boolean show1 = false;
        boolean show2 = false;
        int availableHeight = getClientArea().height;
        // Example: available height 300, ad3 100 and ad2 80 give 10+100+10+80 = 200 and a diff of
        // 100, so ad2 is shown. Adding ad1 at 60 gives 270 and a diff of 30, so ad1 is shown too.
        // With ad1 at 90 the total is 300 and the diff is 0, so ad1 stays hidden because the test
        // is strict.
        int adHeight = SPACING + ad3.getSize().y + SPACING + ad2.getSize().y;
        int diff = availableHeight - adHeight;
        // Taken before diff is reassigned; it is used only in the else branch, where it equals the
        // shortfall. A diff of exactly 0 gives 0, so nothing grows.
        int growHeight = Math.abs(diff);
        if (diff > 0) {
            show2 = true;
            adHeight += SPACING + ad1.getSize().y;
            diff = availableHeight - adHeight;
            if (diff > 0) {
                show1 = true;
            }
        } else { // not enough room for any of them; let's get more room
            // Growth happens only for a non-maximized shell whose shortfall is 1 to 99 pixels and
            // smaller than the room left on the monitor. Example: client area 400 and shell height
            // 430 (trim 30) with a shortfall of 40 give a new height of 470, and the minimum
            // height is raised to match.
            if (! s.getMaximized() // not maximized
                    && growHeight < maxGrowHeight // not bigger than monitor
                    && growHeight > 0 && growHeight < 100) { // min size needed
                int trimSize = s.getSize().y - s.getClientArea().height;
                int height = s.getClientArea().height + growHeight + trimSize;
                s.setSize(s.getSize().x, height);
                s.setMinimumSize(s.getMinimumSize().x, height);
                show2 = true;
            }
        }

        // ad3 is always started; because start() keeps the first time, an ad already showing is
        // not restarted.
        ad3.getAd().start();
        if (show2 && ad2.getAd() != null) {
            ad2.getAd().start();
            if (show1 && ad1.getAd() != null) {
                ad1.getAd().start();
            }
        }
        ad2.setVisible(show2);
        ad1.setVisible(show1);
        // The shell is laid out again after the visibility changes and any resize.
        getShell().layout(true, true);
        this.redraw();
        if (! this.isVisible()) {
            SWTUtil.setVisible(this, true);
        }
    }

    /**
     * Standalone launcher: it sets up the app model and service connection, fills a 400x300 shell
     * with the column, sets the system watcher delay to 1000 ms and runs the event loop.
     */
    public static void main(String[] args) throws IOException {
        new AppModel();
        Services services = new Services("localhost", 5142);
        services.connect();

        AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());
        app.setBackground(CPColor.CP_GREEN);
        GridFormBuilder form = new GridFormBuilder(app);
        AdBoxes ads = new AdBoxes(app);

        form.layout(ads).fill(true, true);
        SystemWatcher.setCheckDelay(1000);
        SystemWatcher.start();
        app.getShell().setSize(400, 300);
        app.run();
    }
}
