/*
 * Holds the fixed colors, font names and close button skin used to draw a message item; every
 * field is set once in the constructor and only read afterwards.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.swt.component.ImageSkin;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class MessageItemStyle {
    private final Color fillColor;
    private final Color borderColor;
    private final Color headerColor;
    private final Color textColor;
    private final String headerFontName;
    private final String textFontName;

    private final ImageSkin.ButtonSkin closeButtonSkin;

    public MessageItemStyle(Color fillColor, Color borderColor,
                            Color headerColor, Color textColor,
                            String headerFontName, String textFontName,
                            ImageSkin.ButtonSkin closeButton) {
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.headerColor = headerColor;
        this.textColor = textColor;
        this.headerFontName = headerFontName;
        this.textFontName = textFontName;
        this.closeButtonSkin = closeButton;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public ImageSkin.ButtonSkin getCloseButtonSkin() {
        return closeButtonSkin;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getHeaderColor() {
        return headerColor;
    }

    /**
     * The header font is looked up as a bold font through CPFont on each call, while the text font
     * is handed out only as a name for callers to resolve.
     */
    public Font getHeaderFont() {
        return CPFont.getBold(headerFontName);
    }

    public Color getTextColor() {
        return textColor;
    }

    public String getTextFontName() {
        return textFontName;
    }

}
