/*
 * Parses an ad-feed XML element into an AdFeed. applyXml reads the repeat count, a default
 * duration in seconds and the redirect pattern from the first child node. It then builds an Ad
 * from each ad element, dropping ads aimed at another OS or locale and ads without a url, a
 * loadable image or a positive duration. Image paths are MessageFormat patterns filled with the
 * constructor's url as {0} and the website host as {1}, and each image is downloaded during
 * parsing. fromXml fills the caller's AdFeed and shuffles its ads, while getValue returns a new
 * feed without shuffling.
 */
package com.ixlatra.desktop.ads;

import com.ixlatra.desktop.model.ConfigModel;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.io.IOUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <ad-feed repeat="2" duration="90" redirect="...">
 *    <ad duration="20">
 *      <url>...</url>
 *      <image>{0}/images/295x40.png</image>
 *    </ad>
 *    <ad os="windows" locale="en_US" duration="40">
 *      <url>...</url>
 *      <image>{0}/images/295x100.png</image>
 *    </ad>
 * </ad-feed>
 */
public class AdFeedXmlTransformer implements IXmlTransformer {

    public AdFeedXmlTransformer(String url) {
        this.url = url;
    }

    /*
     * @see com.renrilin.xml.IXmlTransformer#fromXml(java.lang.Object, org.w3c.dom.Node)
     */
    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        AdFeed feed = (AdFeed) target;
        applyXml(feed, parent);
        // The shuffle reorders the feed's live list, so AdBoxes sees the ads in a new order after
        // each parse.
        Collections.shuffle(feed.getAds());
        return target;
    }

    private void applyXml(AdFeed feed, Node parent) {
        NodeList rootNodes = parent.getChildNodes();
        // Grab the root feed element
        Element e = (Element) rootNodes.item(0);
        if (e != null) {
            int repeat= XmlTool.getInt(e,Xml.REPEAT_ATTR);
            // A repeat of 0, a negative value or 1 all become 1, while 3 stays 3.
            if (repeat > 1) {
                feed.setRepeat(repeat);      
            } else {
                feed.setRepeat(1);
            }            
            // Example: duration="90" gives 90000 ms, and a missing attribute keeps 30000 ms.
            long duration = 30000; // default
            Long d = XmlTool.getLongOptional(e, Xml.DURATION);
            if (d != null) {
                duration = d * 1000; // ad duration measured in seconds
            }
            String redirect = XmlTool.get(e, Xml.REDIRECT);
            feed.setRedirectUrl(redirect);

            // Found Ads List
            for (Element adElement : XmlTool.getElements(e, Xml.AD)) {
                Ad ad = fromXml(adElement, duration);
                if (ad != null) {
                    feed.add(ad);
                }
            }
        }
    }

    /**
     * The outer catch turns any failure into a logged warning and a null result, so one bad ad
     * does not stop the rest of the loop.
     */
    private Ad fromXml(Element adElement, long defaultDuration) {
        try {
            ImageData[] img = null;
            String txt = null;
            String imgUrl = null;
            String host = ConfigModel.getInstance().getConfig().servicePeer.centralConfig.websiteHost.getValue();
            long duration = defaultDuration;
            // A per-ad duration="20" gives 20000 ms; duration="0" gives 0, and that ad is rejected
            // below.
            Long d = XmlTool.getLongOptional(adElement, Xml.DURATION);
            if (d != null) {
                duration = d * 1000; // measured in seconds
            }
            String os = XmlTool.get(adElement, Xml.OS);
            if (LangUtils.hasValue(os)) { // ad is os specific
                // The ad is kept only when the attribute matches
                // SystemProperties.getOs().toString() exactly.
                if (! os.equals(SystemProperties.getOs().toString())) {
                    if (AdFeeder.log.isDebugEnabled()) {
                        AdFeeder.log.debug("Ignoring ad which is targeted for " + os);
                    }
                    return null;
                }
            }
            String locale = XmlTool.get(adElement, Xml.LOCALE);
            if (LangUtils.hasValue(locale)) { // ad is language specific
                Locale feedLocale = LocaleUtil.getLocale(locale);
                Locale userLocale = Locale.getDefault();
                // The ad is kept only when LocaleUtil.equals reports the parsed locale equal to
                // the JVM default locale.
                if (! LocaleUtil.equals(feedLocale,userLocale)) {
                    if (AdFeeder.log.isDebugEnabled()) {
                        AdFeeder.log.debug("Ignoring ad which is targeted for " + locale);
                    }
                    return null;
                }
            }

            NodeList oChildren = adElement.getChildNodes();
            // A later image, text or url element overwrites an earlier one. Each child's failure
            // is caught on its own, so a failed image leaves img null while the other children are
            // still read.
            for (int i = 0; i < oChildren.getLength(); i++) {
                Node oChild = oChildren.item(i);
                if (oChild.getNodeType() == Node.ELEMENT_NODE) {
                    try {
                        String oKey = oChild.getNodeName();
                        if (Xml.IMAGE.equals(oKey)) {
                            String v = oChild.getTextContent();
                            // Example: "{0}/images/a.png" with constructor url U becomes
                            // "U/images/a.png"; {1} would take the website host.
                            v = MessageFormat.format(v, url, host);
                            img = loadImage(v);
                        } else if (Xml.TEXT.equals(oKey)) {
                            txt = oChild.getTextContent();
                        } else if (Xml.URL.equals(oKey)) {
                            // This holds the url element's text, which becomes the Ad's
                            // click-through URL rather than the image location.
                            imgUrl = oChild.getTextContent();
                        }
                    } catch (IOException e) {
                        if (AdFeeder.log.isTraceEnabled()) {
                            AdFeeder.log.warn("Unable to read Ad image, " + e.toString(), e);
                        } else {
                            AdFeeder.log.warn("Unable to read Ad image, " + e.toString());
                        }
                    } catch (Throwable e) {
                        if (AdFeeder.log.isTraceEnabled()) {
                            AdFeeder.log.warn("Unable to parse Ad xml, " + e.toString(), e);
                        } else {
                            AdFeeder.log.warn("Unable to parse Ad xml, " + e.toString());
                        }
                    }
                }
            }
            // Image is required!
            if (!LangUtils.hasValue(imgUrl) || img == null || duration <= 0) {
                return null;
            }

            Ad ad = new Ad(img, txt, imgUrl, duration);
            AdFeeder.log.debug("  " + ad);
            return ad;
        } catch (Throwable e) {
            if (AdFeeder.log.isTraceEnabled()) {
                AdFeeder.log.warn("Unable to parse Ad Feed Xml, " + e.toString(), e);
            } else {
                AdFeeder.log.warn("Unable to parse Ad Feed Xml, " + e.toString());
            }
        }
        return null;
    }

    /**
     * Opens the URL as a stream and lets SWT's ImageLoader decode every frame in it; an animated
     * image yields several. The finally block closes the stream whether or not decoding succeeds,
     * and the stopwatch only feeds the trace log line.
     */
    private ImageData[] loadImage(String urlname) throws IOException {
        final Stopwatch sw = new Stopwatch();
        InputStream in = null;
        try {
            URL u = new URL(urlname);
            in = u.openStream();

            ImageLoader loader = new ImageLoader();

            // Load a native image data (SWT specific) 
            ImageData imageDataArray[] = loader.load(in);
            AdFeeder.log.trace(String.format("  Loaded image from %s in %s.", urlname, Formatter.getDurationString(sw.getElapsed())));

            return imageDataArray;
        } finally {
            IOUtil.close(in);
        }
    }

    /*
     * @see com.renrilin.xml.IXmlTransformer#toXml(java.lang.Object, org.w3c.dom.Document, org.w3c.dom.Node)
     */
    @Override
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        // Not Implemented
    }

    /*
     * @see com.renrilin.xml.IXmlTransformer#getValue(org.w3c.dom.Node, java.lang.Class)
     */
    @Override
    public Object getValue(Node parent, Class targetClass) throws Exception {
        // Runs the same parse as fromXml but on a new feed and without the shuffle.
        AdFeed feed = new AdFeed();
        applyXml(feed, parent);
        return feed;
    }

    /**
     * Becomes argument {0} when image path patterns are formatted.
     */
    private final String url;

    /**
     * XML element and attribute names
     */
    private interface Xml {
        static final String REPEAT_ATTR = "repeat";

        static final String AD = "ad";

        static final String IMAGE = "image";

        static final String TEXT = "text";

        static final String DURATION = "duration";

        static final String OS = "os";

        static final String LOCALE = "locale";

        static final String URL = "url";

        static final String REDIRECT = "redirect";
    }

}
