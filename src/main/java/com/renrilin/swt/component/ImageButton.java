/*
 * Builds a push button from three image cells laid out in a three-column grid: a left cap, a
 * middle cell that can carry translated text, and a right cap. Mouse press and release on any cell
 * or on the composite, and enter and exit over the cells, update two flags. setImage then picks
 * the skin state in the order disabled, down, hover, enabled. A release inside the client area
 * fires SWT.Selection to listeners registered through addSelectionListener. main is a small demo.
 */
package com.renrilin.swt.component;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TypedListener;

public class ImageButton extends AppComposite {

  private static final Logger log = LoggerFactory.getLogger(ImageButton.class);
  private final ImageWidget left;
  private final ImageWidget middle;
  private final ImageWidget right;
  /**
   * Holds a left/middle/right image set for each of four states. setSkin replaces it and repaints.
   */
  private ImageSkin.ButtonSkin skin;
  /**
   * Both flags are written only by the mouse listeners below and read by setImage.
   */
  private boolean mouseOver = false;
  private boolean mouseDown = false;

  public ImageButton(AppComposite parent, ImageSkin.ButtonSkin skin) {
    this(parent, skin, null);
  }

  public ImageButton(AppComposite parent, ImageSkin.ButtonSkin skin, String textName) {
    // The button takes its parent's id rather than its own.
    super(parent, parent.getId(), SWT.DOUBLE_BUFFERED);
    GridLayoutBuilder.create(this).columns(3).compact();
    this.skin = skin;
    // The cells start with the enabled images. setImage is not called here, so the other states
    // appear only after the first mouse or enable change.
    left = new ImageWidget(this, skin.enabled.left, SWT.DOUBLE_BUFFERED);
    middle = new ImageWidget(this, skin.enabled.middle, SWT.DOUBLE_BUFFERED);
    if (LangUtils.hasValue(textName)) {
      middle.setText(getString(textName));
    }
    // Centers the text in the middle cell with 7-pixel side margins.
    middle.textLayout().align(SWT.CENTER, SWT.CENTER).margin(7, 0, 7, 0);
    right = new ImageWidget(this, skin.enabled.right, SWT.DOUBLE_BUFFERED);

    setCursor(new Cursor(getDisplay(), SWT.CURSOR_HAND));

    // One listener instance is shared by the three cells and the composite, so a press is tracked
    // wherever the pointer lands.
    MouseAdapter mouseListener = new MouseAdapter() {

      @Override
      public void mouseDown(MouseEvent e) {
        mouseDown = true;
        setImage();
      }

      @Override
      public void mouseUp(MouseEvent e) {
        Rectangle bounds = getClientArea();
        // A release whose point lies outside the client area clears the pressed look without
        // firing a selection.
        if (bounds.contains(e.x, e.y)) {
          notifyListeners(SWT.Selection, new Event());
        }
        mouseDown = false;
        setImage();
      }
    };
    left.addMouseListener(mouseListener);
    middle.addMouseListener(mouseListener);
    right.addMouseListener(mouseListener);
    addMouseListener(mouseListener);

    MouseTrackAdapter mouseTrackListener = new MouseTrackAdapter() {

      @Override
      public void mouseEnter(MouseEvent event) {
        mouseOver = true;
        setImage();
      }

      @Override
      public void mouseExit(MouseEvent event) {
        mouseOver = false;
        // Leaving also clears the pressed flag, so the down images do not stay if the pointer
        // exits while the button is held.
        mouseDown = false;
        setImage();
      }
    };
    left.addMouseTrackListener(mouseTrackListener);
    middle.addMouseTrackListener(mouseTrackListener);
    right.addMouseTrackListener(mouseTrackListener);
    // This call goes through the override below, so it registers on the three cells rather than on
    // the composite.
    addMouseTrackListener(mouseTrackListener);
  }

  public String getTextName() {
    return middle.getText();
  }

  public void setTextName(String name) {
    if (LangUtils.hasValue(name)) {
      middle.setText(getString(name));
    } else {
      middle.setText(null);
    }
  }

  /**
   * Shows the first state whose set is available, in the order disabled, down, hover, enabled; a
   * set is available when its middle image is set. For example, if the button is enabled and both
   * flags are true but there are no down images, the hover images are shown.
   */
  private void setImage() {
    if (isDisposed()) {
      return;
    }
    if (!isEnabled() && skin.disabled.isAvailable()) {
      left.setImage(skin.disabled.left);
      middle.setImage(skin.disabled.middle);
      right.setImage(skin.disabled.right);
    } else if (mouseDown && skin.down.isAvailable()) {
      left.setImage(skin.down.left);
      middle.setImage(skin.down.middle);
      right.setImage(skin.down.right);
    } else if (mouseOver && skin.hover.isAvailable()) {
      left.setImage(skin.hover.left);
      middle.setImage(skin.hover.middle);
      right.setImage(skin.hover.right);
    } else if (skin.enabled.isAvailable()) {
      left.setImage(skin.enabled.left);
      middle.setImage(skin.enabled.middle);
      right.setImage(skin.enabled.right);
    } else {
      // This is not a user visible exception -- an image file is missing.
      DebugRuntimeException e = new DebugRuntimeException("Missing ImageButton skin.");
      log.warn(e.getMessage(), e);
    }
  }

  /**
   * Attaches the listener to the three child cells instead of to the composite.
   */
  public void addMouseTrackListener(MouseTrackListener mouseTrackListener) {
    left.addMouseTrackListener(mouseTrackListener);
    middle.addMouseTrackListener(mouseTrackListener);
    right.addMouseTrackListener(mouseTrackListener);
  }

  public void addSelectionListener(SelectionListener listener) {
    // One wrapper serves both event types. This class itself fires only Selection.
    TypedListener typedListener = new TypedListener(listener);
    addListener(SWT.Selection, typedListener);
    addListener(SWT.DefaultSelection, typedListener);
  }

  public void removeSelectionListener(SelectionListener listener) {
    // Passes the SelectionListener itself, which SWT matches against the TypedListener wrappers
    // added above.
    removeListener(SWT.Selection, listener);
    removeListener(SWT.DefaultSelection, listener);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Refreshes the images so the disabled skin, when present, shows immediately.
    super.setEnabled(enabled);
    setImage();
  }

  public void setSkin(ImageSkin.ButtonSkin skin) {
    // The new skin is applied at once for the current mouse and enabled state.
    this.skin = skin;
    setImage();
  }

  /**
   * Demo in which button B toggles whether button A is enabled. Both buttons use empty skins, so
   * every setImage call falls through to the warning.
   */
  public static void main(String[] args) {

    Display display = new Display();
    Shell shell = new Shell(display);
    shell.setLayout(new GridLayout());
    shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

    final AppComposite app = new AppComposite(shell);
    GridLayoutBuilder.create(app);

    final ImageButton button2 = new ImageButton(app, new ImageSkin.ButtonSkin(), "!Test Button A");
    button2.setEnabled(false);

    ImageButton button1 = new ImageButton(app, new ImageSkin.ButtonSkin(), "!Test Button B");
    button1.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent event) {
        button2.setEnabled(!button2.getEnabled());
      }
    });

    shell.setSize(600, 500);
    shell.open();

    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }
}
