/*
 * Holds one advertisement: its image frames, optional text, click-through URL and display
 * duration, plus the time it started showing. start() records the clock only once. stop() resets
 * that time to zero, after which start() can record a new one. isExpired() compares the start time
 * plus the duration against the clock, and it is false until the ad has been started.
 */
package com.ixlatra.desktop.ads;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;

import org.eclipse.swt.graphics.ImageData;

public class Ad {
    public static final Logger log = LoggerFactory.getLogger(Ad.class);

    private final ImageData[] image;

    private final String text;

    private final String url;

    private final long duration;

    /**
     * Zero is the "not started" marker that start, isStarted and isExpired all test.
     */
    private long startTime = 0;

    public Ad(ImageData[] image, String text, String url, long duration) {
        this.image = image;
        this.text = text;
        this.duration = duration;
        this.url = url;
    }

    public boolean isExpired() {
        if (startTime > 0) {
            // The extra second marks an ad expired just before its end. For example, start 10000
            // and duration 30000 give an expiry of 40000; at clock 39500 the check is 40000 <
            // 40500, so the ad is expired.
            long now = Time.getNowInMillis() + 1000; // fuzz factor
            long expire = startTime + duration;
            boolean expired = expire < now;
            return expired;
        } else {
            return false;
        }
    }

    /**
     * Before start() this returns the duration alone, because startTime is still zero.
     */
    public long getExpireTime() {
        return startTime + duration;
    }

    public ImageData[] getImageData() {
        return image;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    /**
     * This only writes a log line; AdBox.clicked opens the browser after calling it.
     */
    public void click() {
        log.info("AD CLICKED / " + url);
    }

    public void start() {
        // The guard keeps the first start time, so repeated start() calls on each feed update do
        // not push the expiry further out.
        if (this.startTime == 0) {
            this.startTime = Time.getNowInMillis();
        }
    }

    public boolean isStarted() {
        return startTime > 0;
    }

    public void stop() {
        this.startTime = 0;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("[ ");
        buffer.append(url);
        buffer.append(", duration=").append(Formatter.getDurationString(duration));
        buffer.append(" ]");
        return buffer.toString();
    }
}
