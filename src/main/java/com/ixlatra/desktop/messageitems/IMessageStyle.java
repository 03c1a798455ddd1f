package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;

/**
 * The looks of the message items. Built from CPColor and CPImage, so first used on the UI thread.
 */
public interface IMessageStyle {

    MessageItemStyle DEFAULT_STYLE = new MessageItemStyle(CPColor.MESSAGE_DEFAULT_BG, CPColor.MESSAGE_DEFAULT_BG,
            CPColor.MESSAGE_HEADER_TEXT, CPColor.MESSAGE_BODY_TEXT, CPFont.Name.MESSAGE_HEADER, CPFont.Name.MESSAGE_BODY,
            CPImage.getButtonSkin(CPImage.ButtonStyle.CLOSE_GRAY));

    MessageItemStyle ERROR_STYLE = new MessageItemStyle(CPColor.MESSAGE_ERROR_BG, CPColor.MESSAGE_ERROR_BORDER,
            CPColor.MESSAGE_HEADER_TEXT, CPColor.MESSAGE_BODY_TEXT, CPFont.Name.MESSAGE_HEADER, CPFont.Name.MESSAGE_BODY,
            CPImage.getButtonSkin(CPImage.ButtonStyle.CLOSE_BEIGE));
}
