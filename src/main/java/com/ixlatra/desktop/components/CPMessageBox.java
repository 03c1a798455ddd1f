/*
 * Message box whose getFont always returns CPFont.DEFAULT, so it matches this program's dialogs.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.MessageBox;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Shell;

public class CPMessageBox extends MessageBox {

  public CPMessageBox(Shell parent) {
    super(parent);
  }

  @Override
  public Font getFont() {
    return CPFont.DEFAULT;
  }

}
