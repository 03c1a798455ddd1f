/*
 * A bordered white widget that shows the first image frame of one Ad and, when the ad has text, a
 * text block below the image. setAd swaps in a new ad, disposes the previous image and adds or
 * removes the text from the layout. computeSize adds the text height only while text is included.
 * A press and release on the box, image or text, or a link click inside the text, calls clicked().
 * That method logs the click and opens the ad URL in the system browser when its scheme is http or
 * https, optionally wrapped in the feed's redirect pattern.
 */
package com.ixlatra.desktop.ads;

import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TypedListener;

public class AdBox extends StyleableGroup implements TextComposite.Event.Listener {

    /**
     * Set on press and cleared on every release. The one listener is shared by the box, image
     * label and text, so a press on one of them and a release on another still counts as a click.
     */
    private boolean mouseDown = false;

    private Ad ad;

    /**
     * The feed's redirect pattern; when it is null or empty, the ad URL is opened as is.
     */
    private String redirectUrl;

    /**
     * Owned by this box; it is disposed before it is replaced in setAd.
     */
    private Image image;

    /**
     * Tracks whether the current ad has text; both the layout include flag and computeSize depend
     * on it.
     */
    private boolean textIncluded = false;

    private final Label imageLabel;

    private final TextComposite bodyText;

    private final Font font = CPFont.SMALL;

    private final GridFormBuilder form;

    public AdBox(Composite parent) {
        super(parent);
        final AdBox self = this;

        setCursor(new Cursor(getDisplay(), SWT.CURSOR_HAND));
        setBorderWidth(2);
        setBorderColor(CPColor.PORTLET_BORDER);
        setFillColor(CPColor._CommonColor.WHITE);
        setFont(font);
        setTitleFont(font);

        form = new GridFormBuilder(this);
        form.layout().compact().margin(5, 5, 0, 0).spacing(5);
        form.setFont(font);

        imageLabel = form.createLabel();
        imageLabel.setBackground(CPColor._CommonColor.WHITE);

        bodyText = new TextComposite(this, CPFont.SMALL, CPFont.SMALL, CPFont.SMALL, CPFont.SMALL);
        bodyText.setBackground(CPColor._CommonColor.WHITE);
        bodyText.addListener(getListener());
        form.layout(bodyText).fill(true, false);

        MouseAdapter mouseListener = new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                self.mouseDown = true;
            }

            @Override
            public void mouseUp(MouseEvent e) {
                boolean clicked = self.mouseDown; // emulate a SelectionAdapter
                if (clicked) {
                    self.clicked();
                }
                self.mouseDown = false;
            }
        };
        this.addMouseListener(mouseListener);
        this.imageLabel.addMouseListener(mouseListener);
        this.bodyText.addMouseListener(mouseListener);
    }

    @Override
    public Point computeSize(int xHint, int yHint, boolean changed) {
        // Example: an image 40 high with text 30 high gives a height hint of 40 + 15 + 30 + 5 =
        // 90; without text it is 55.
        int imgHeight = imageLabel.computeSize(xHint, yHint, changed).y;
        int txtHeight = 15; // above and below margins
        if (textIncluded) {
            txtHeight += (bodyText.computeSize(xHint, yHint, changed).y + 5);
        }
        return super.computeSize(xHint, imgHeight + txtHeight, changed);
    }

    protected void clicked() {
        if (this.ad != null) {
            this.ad.click();
            // launch in browser
            String url = getUrl();
            if (url != null) {
                // Short-circuit evaluation means Program.launch is only tried for http or https;
                // any other scheme leaves launched false and logs the warning.
                boolean launched = isWebUrl(url) && Program.launch(url);
                if (!launched) {
                    Ad.log.warn("Unable to launch " + url);
                }
            }
        }
    }

    private static boolean isWebUrl(String url) {
        int colon = url.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        String scheme = url.substring(0, colon).trim();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Returns null when the ad has no URL. With a redirect pattern, {0} is filled with the website
     * host and the ad URL, user id and computer guid go into the query; the ad URL is appended
     * URL-encoded.
     */
    private String getUrl() {
        // Needs a non-null ad; clicked checks for that before calling this.
        String url = ad.getUrl();
        if (!LangUtils.hasValue(url)) {
            return null;
        }
        if (LangUtils.hasValue(redirectUrl)) {
            String host = ConfigModel.getInstance().getConfig().servicePeer.centralConfig.websiteHost.getValue();
            // MessageFormat puts the website host into {0}; with host H, the pattern "{0}/r"
            // becomes "H/r".
            String rurl = MessageFormat.format(redirectUrl, host);
            int userId = SocialNetworkModel.getInstance().getMyUser().getUserId();
            long guid = SocialNetworkModel.getInstance().getMyComputer().getGuid();
            // Encoding the ad URL keeps its own '?', '&' and '=' from mixing with the q, user and
            // computer parameters.
            url = rurl + "?q=" + Formatter.urlEncode(url) + "&user=" + userId + "&computer=" + guid;
        }
        return url;
    }

    public Ad getAd() {
        return ad;
    }

    public void setAd(Ad ad, String redirectUrl) {
        this.ad = ad;
        this.redirectUrl = redirectUrl;
        // SWT images hold native resources, so the old one is released before a new one takes its
        // place.
        if (this.image != null && ! this.image.isDisposed()) {
            this.image.dispose();
        }
        // Only frame 0 is shown, so the ad needs at least one frame.
        this.image = new Image(getDisplay(), ad.getImageData()[0]);
        imageLabel.setImage(image);
        String txt = ad.getText();
        if (LangUtils.hasValue(txt)) {
            bodyText.setText(txt);
        } else {
            bodyText.setText("");
        }
        // include(false) takes the text block out of the layout, and computeSize then skips its
        // height.
        this.textIncluded = LangUtils.hasValue(txt);
        this.form.layout(bodyText).include(textIncluded);
    }

    /**
     * Selection event support.
     */
    public void addSelectionListener(SelectionListener l) {
        // One TypedListener is registered for both event types, so the listener receives both
        // Selection and DefaultSelection.
        TypedListener typedListener = new TypedListener(l);
        addListener(SWT.Selection, typedListener);
        addListener(SWT.DefaultSelection, typedListener);
    }

    /**
     * Captures embedded link selection events.
     */
    @Override
    public void handleEvent(TextComposite.Event.TextComponentLinkClickEvent event) {
        // A link clicked inside the text behaves like a click on the whole box.
        clicked();
    }
}
