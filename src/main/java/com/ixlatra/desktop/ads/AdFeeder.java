/*
 * Keeps a current ad feed downloaded from a URL plus a backup copy of the last good download, and
 * refreshes them on a low-priority background worker. Each worker cycle runs performCheck. It
 * drops ads that are both started and expired. Once the feed is empty, it asks getMoreAds for
 * more, which either counts one repeat cycle or reads and parses XML from the URL. The fields url,
 * feed, backupFeed, cycleCount and delay are read and written under the instance lock. The network
 * read and notifyUpdate calls run outside that lock. stop clears the URL and both feeds.
 */
package com.ixlatra.desktop.ads;

import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the retrieval of the AdFeed model
 *
 */
public class AdFeeder extends Model {
    protected static final Logger log = LoggerFactory.getLogger(AdFeeder.class);

    private String url;
    /**
     * Starting at Integer.MAX_VALUE means the first getMoreAds call is never counted as a repeat
     * and goes straight to the network; a successful fetch resets it to 0.
     */
    private int cycleCount = Integer.MAX_VALUE;
    private AdFeed feed = new AdFeed();
    /**
     * Copy of the last feed that came back non-empty; it refills feed between repeat cycles or
     * after a failed read, and it is the pool getRandomAd draws from.
     */
    private AdFeed backupFeed = new AdFeed();
    /**
     * Milliseconds the worker waits between checks: 1000 while ads are available, 15 minutes when
     * neither the new nor the backup feed has any.
     */
    private long delay = 1000;
    private Worker worker = new Worker();

    public synchronized void setUrl(final String url) {
        this.url = url;
    }

    private void performCheck() {
        boolean update = false;
        boolean needFeed = false;
        synchronized (this) {
            final boolean auth = LicenseModel.getInstance().isAuthorized();
            // Without a URL or license authorization the check returns early, leaving the feeds
            // and delay as they were.
            if (url == null || !auth) {
                return;
            }
            // remove expired and started ads ...
            for (final Iterator<Ad> iter = feed.getAds().iterator(); iter.hasNext();) {
                final Ad ad = iter.next();
                final boolean started = ad.isStarted();
                final boolean expired = ad.isExpired();
                // An ad that has expired but never started is kept; only ads that are both started
                // and expired are stopped and removed.
                if (started && expired) {
                    ad.stop();
                    iter.remove();
                    log.trace("REMOVE Ad - " + ad);
                    update = true;
                }
            }

            // Only the decision is made under the lock; the fetch below runs unlocked so a slow
            // network read does not block next, getFeed or getRandomAd.
            needFeed = feed.isEmpty();
        }

        if (needFeed) {
            final AdFeed lFeed = getMoreAds();

            // An empty result means either the read failed or getMoreAds counted a repeat cycle
            // instead of fetching.
            if (!lFeed.isEmpty()) {
                // success
                synchronized (this) {
                    feed = lFeed;
                    // The backup is a separate copy, so ads removed from feed by this method or by
                    // next stay available in backupFeed.
                    backupFeed = feed.copy(true);
                    cycleCount = 0;
                    delay = 1000;
                    update = true;
                }
            } else {
                // no new ads (read failed or the current feed is being repeated)
                synchronized (this) {
                    // During repeat cycles the played-out feed is rebuilt from the backup, so the
                    // same ads run again.
                    if (backupFeed != null && !backupFeed.isEmpty()) {
                        feed = backupFeed.copy(true);
                        delay = 1000;
                        update = true;
                    } else {
                        delay = 15 * 60 * 1000; // 15m
                    }
                }
            }
        }

        // Listeners are notified after all locks are released.
        if (update) {
            notifyUpdate();
        }
    }

    public void start() {
        worker.start();
    }

    public void stop() {
        worker.stop();
        synchronized (this) {
            url = null;
            feed = null;
            backupFeed = null;
        }
        log.info("Ad Feeds STOPPED!");
    }

    /**
     * Reload the Ad Feeds immediately
     */
    public void reload() {
        synchronized (this) {
            // Setting cycleCount to the maximum and emptying the feed makes the next performCheck
            // skip any remaining repeats and read the URL again.
            cycleCount = Integer.MAX_VALUE;
            feed.getAds().clear();
        }
        worker.wakeup();
    }

    /**
     * Drop the current ad and move to the next one, if there is a current ad
     */
    public void next() {
        boolean adExists = false;
        synchronized (this) {
            adExists = !feed.getAds().isEmpty();
            if (adExists) {
                // Drops the head of the list; if that empties the feed, the next check fetches or
                // refills it.
                final Ad ad = feed.getAds().remove(0);
                log.trace("REMOVE Ad - " + ad);
            }
        }
        if (adExists) {
            worker.wakeup();
            notifyUpdate();
        }
    }

    public Ad getRandomAd(final List<Ad> excluded) {
        synchronized (this) {
            if (backupFeed.isEmpty()) {
                return null;
            }
            // Picks from backupFeed, not the current feed, so ads already removed by next or
            // performCheck can still be chosen.
            int index = SecureRandomUtil.getNewInstance().nextInt(backupFeed.size());
            Ad ad = backupFeed.getAds().get(index);
            // Walks backwards from the random index, wrapping to the end, until it finds an ad not
            // excluded. If every ad is excluded it returns null.
            if (LangUtils.hasElements(excluded)) {
                int tries = 0;
                while (excluded.contains(ad)) {
                    // Example with 4 ads, start index 1, and the ads at 1 and 0 excluded: the
                    // first step moves to 0, which is excluded; the second wraps to 3, which is
                    // returned. After 3 steps without a match, every ad has been checked.
                    if (++tries >= backupFeed.size()) {
                        return null;
                    }
                    if (--index < 0) {
                        index = backupFeed.size() - 1;
                    }
                    ad = backupFeed.getAds().get(index);
                }
            }
            return ad;
        }
    }

    private AdFeed getMoreAds() {
        final AdFeed lFeed = new AdFeed();
        synchronized (this) {
            // Example with repeat 3: after a fetch cycleCount is 0, the next three calls return
            // empty with counts 1, 2 and 3, and the fourth call reads the URL because 3 is not
            // below 3.
            if (cycleCount < feed.getRepeat()) {
                cycleCount++;
                log.info("Repeat AdFeeds, count=" + cycleCount + ", repeat=" + feed.getRepeat());
                return lFeed;
            }
        }

        final Stopwatch sw = new Stopwatch();
        InputStream in = null;
        try {
            log.debug("Start READING ad feeds...");

            final URL u = new URL(url);
            in = u.openStream();
            final String port = u.getPort() > 0 ? ":" + u.getPort() : "";
            final String baseUrlString = u.getProtocol() + "://" + u.getHost() + port;
            final IXmlTransformer xmlTransformer = new AdFeedXmlTransformer(baseUrlString);
            XmlTool.fromXml(in, lFeed, xmlTransformer);

            log.info("Finished reading AdFeeds in " + Formatter.getDurationString(sw.getElapsed()) + ", count="
                  + lFeed.size() + ", repeat=" + lFeed.getRepeat());
        } catch (Throwable e) {
            if (log.isTraceEnabled()) {
                log.warn("Unable to read/parse ad feeds at " + url + " (waiting 15 minutes), " + e.getMessage(), e);
            } else {
                log.warn("Unable to read/parse ad feeds at " + url + " (waiting 15 minutes), " + e.getMessage());
            }
        } finally {
            IOUtil.close(in);
        }
        return lFeed;
    }

    public synchronized AdFeed getFeed() {
        return feed.copy(false);
    }

    /**
     * Runs performCheck on its own minimum-priority thread, and pauses between runs for the
     * current AdFeeder delay.
     */
    private class Worker extends AWorker {
        public Worker() {
            super("AdFeeder");
        }

        @Override
        protected void doWork() throws Exception {
            AdFeeder.this.performCheck();
        }

        @Override
        protected void delay() throws InterruptedException {
            super.delay();
            synchronized (this) {
                // The wait is on the Worker's own monitor, and AdFeeder.delay is read afresh each
                // time, so a delay set in performCheck applies from the next pause.
                this.wait(AdFeeder.this.delay);
            }
        }

        @Override
        protected boolean handleException(final Throwable e) {
            // Exceptions from performCheck end up here and are logged with their stack trace.
            AdFeeder.log.warn("Exception in AdFeeder, " + e, e);
            return true;
        }

        @Override
        public void start() {
            super.start(true, Thread.MIN_PRIORITY);
        }
    }

}
