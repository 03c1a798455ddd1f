/*
 * Holds one parsed feed: its ads in order, a repeat count that defaults to 1 and a redirect URL
 * pattern. getAds returns the live list, which AdFeedXmlTransformer shuffles in place and AdBoxes
 * reads. copy builds a new list holding the same Ad objects. With reset set it stops each of them,
 * and because the objects are shared, the ads in the source feed are stopped too.
 */
package com.ixlatra.desktop.ads;

import java.util.ArrayList;
import java.util.List;

public class AdFeed {

    private int repeat = 1;

    private List<Ad> ads = new ArrayList<Ad>();

    private String redirectUrl;

    /**
     * @param repeat the repeat to set
     */
    public void setRepeat(int repeat) {
        // Stored as given; the transformer passes only values of 1 or more.
        this.repeat = repeat;
    }

    /**
     * @return the repeat
     */
    public int getRepeat() {
        return repeat;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * @return the ads
     */
    public List<Ad> getAds() {
        return ads;
    }

    public void add(Ad ad) {
        ads.add(ad);
    }

    public boolean isEmpty() {
        return ads.isEmpty();
    }

    public AdFeed copy(boolean reset) {
        AdFeed copy = new AdFeed();
        // The Ad objects are shared between the two feeds, so only the list is new.
        copy.ads.addAll(ads);
        if (reset) {
            for (Ad ad : copy.ads) {
                ad.stop();
            }
        }
        copy.repeat = repeat;
        copy.redirectUrl = redirectUrl;
        return copy;
    }

    public int size() {
        return ads.size();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(", repeat=").append(repeat);
        buffer.append(", redirectUrl=").append(redirectUrl);
        buffer.append(", ads=").append(ads);
        buffer.append(" ]");
        return buffer.toString();
    }
}
