package com.renrilin.swt.component;

import com.renrilin.event.IListener;
import com.renrilin.i18n.Text;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Base for modal dialogs whose text is looked up by id. open() builds the Shell, lets the subclass
 * fill it, sizes and places it, then blocks until the Shell is disposed.
 */
public abstract class Dialog extends org.eclipse.swt.widgets.Dialog {

  public static final int DEFAULT_STYLES = SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL;

  private final String id;
  private Shell shell;
  private Shell backgroundShell;
  private AppComposite app;
  private IListener listener;

  public Dialog(Shell parent) {
    this(parent, null, DEFAULT_STYLES);
  }

  public Dialog(Shell parent, String id) {
    this(parent, id, DEFAULT_STYLES);
  }

  /**
   * A null or empty id falls back to the simple class name, so each subclass gets its own
   * "<id>.title" key.
   */
  public Dialog(Shell parent, String id, int style) {
    super(parent, style);
    if (LangUtils.hasValue(id)) {
      this.id = id;
    } else {
      this.id = getClass().getSimpleName();
    }
    // The default is to translate the text based on the "title" key for this dialog's id.
    String title = getString("title");
    // A result starting with "!" is what getString returns when the key is absent, so the title is
    // left unset then.
    if (LangUtils.hasValue(title) && !title.startsWith("!")) {
      setText(getString("title"));
    }
  }

  public String getId() {
    return id;
  }

  public Shell getShell() {
    return shell;
  }

  public boolean isDisposed() {
    return shell == null || shell.isDisposed();
  }

  public IListener getListener() {
    return listener;
  }

  /**
   * A null result, or one with neither side above zero, skips the fixed-size wrapper in open().
   */
  public Point getDefaultSize() {
    // Subclasses can return -1 if they want.
    return null;
  }

  public Point getDefaultLocation() {
    // Subclasses can override this to supply a fixed location.
    // The default is to center on the parent.
    return null;
  }

  public Font getFont() {
    // Subclasses can override this to supply a different font.
    return null;
  }

  public Color getBackgroundColor() {
    return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
  }

  public abstract void createControls(AppComposite app);

  /**
   * Blocks in a read-and-dispatch loop until this dialog's Shell or the Display is disposed.
   */
  public void open() {
    // Create the dialog Shell with the parent Shell as its parent.
    //
    Shell parent = getParent();
    Shell dialogShellParent = parent;
    Point loc = parent.toDisplay(parent.getClientArea().x, parent.getClientArea().y);
    int w = parent.getClientArea().width;
    int h = parent.getClientArea().height;

    // On Linux and Solaris no shading Shell is made, and the dialog is parented straight to the
    // parent Shell.
    if (SystemProperties.isOs(Os.Linux) || SystemProperties.isOs(Os.Solaris)) {
      backgroundShell = null;
    } else {
      /*
       * We use a background Shell to shade the main Shell. It is automatically disposed when the dialog is disposed.
       */
      backgroundShell = new Shell(parent, SWT.APPLICATION_MODAL);
      backgroundShell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
      // Alpha 50 of 255 gives a light black shade over the parent's client area.
      backgroundShell.setAlpha(50);
      backgroundShell.setLocation(loc);
      backgroundShell.setSize(w, h);
      // Parenting the dialog to the shade keeps the shade beneath it and lets the dispose listener
      // take the shade down with it.
      dialogShellParent = backgroundShell;
    }

    shell = new Shell(dialogShellParent, getStyle());
    Font font = getFont();
    if (font != null) {
      shell.setFont(font);
    }
    // Must follow Shell creation, because the listener is bound to this Shell.
    listener = new UIListener(this, shell);
    shell.addDisposeListener(new DisposeListener() {

      @Override
      public void widgetDisposed(DisposeEvent e) {
        if (backgroundShell != null) {
          backgroundShell.dispose();
        }
      }
    });

    FillLayout layout = new FillLayout();
    shell.setLayout(layout);
    shell.setBackground(getBackgroundColor());
    shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
    if (parent.getImages() != null) {
      shell.setImages(parent.getImages());
    }
    shell.setText(getText());

    app = new AppComposite(shell, getId(), SWT.NONE);
    app.setBackground(getBackgroundColor());
    app.setBackgroundMode(SWT.INHERIT_NONE);

    // If a method returns a size hint then we'll force the AppComposite to that size
    // and then create a Composite that can be any desired size up to that limit.
    // No usual size handling should be used for the Composite that is provided
    // to the subclass implementations of createControls().
    AppComposite controls = app;
    Point defaultSize = getDefaultSize();
    // Either side above zero turns on the fixed-size wrapper; the other side is passed to size()
    // unchanged.
    if (defaultSize != null && (defaultSize.x > 0 || defaultSize.y > 0)) {
      GridFormBuilder parentForm = new GridFormBuilder(app);
      parentForm.layout().compact();

      GridFormBuilder form = parentForm.createForm(1);
      form.layout().compact();

      parentForm.layout(form).size(defaultSize.x, defaultSize.y).fill(true, true);
      controls = form.getComposite(); // All controls need to be constrained to the specified area.
    }

    // pack() must run before resize(), because resize() reads the packed AppComposite size.
    createControls(controls);
    // If the subclass does not set the contents size,
    // this guarantees a reasonable size and does not require
    // a 'back door' to set an initial size hint.
    pack();

    // If the client fixes the size during createControls this will adjust the Shell's
    // size and set the min size to the same. The size could change depending on how
    // the subclass implements createControls(). We store it to help center if no
    // location was specified.
    Point newSize = resize();

    // Make sure to set the location before opening as it will prevent any flash.
    Point location = getDefaultLocation();
    if (location == null) {
      Rectangle displayArea = parent.getClientArea();
      // Example: a 800x600 client area and a 300x200 dialog give an offset of 250,200 from the
      // parent's location.
      int x = (displayArea.width / 2) - (newSize.x / 2);
      int y = (displayArea.height / 2) - (newSize.y / 2);
      // Adds to the parent's location, which counts its trim, so the centering is off by the
      // parent's title bar height.
      location = new Point(parent.getLocation().x + x, parent.getLocation().y + y);
    }
    shell.setLocation(location);

    if (backgroundShell != null) {
      // The shade opens first so the dialog Shell ends up above it.
      backgroundShell.open();
    }
    shell.open();

    Display display = parent.getDisplay();
    while (!getShell().isDisposed() && !display.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    // Reset the AppComposite for the next open call.
    app = null;
  }

  public void pack() {
    getShell().layout(true, true);
    app.pack(true);
  }

  // Sizes the Shell to fit its contents and uses that size as the minimum size.
  public Point resize() {
    Point contentSize = app.getSize();
    Point oldSize = shell.getSize();
    Rectangle clientArea = shell.getClientArea();
    // the difference between the client area and the shell size is the trim
    Point trimSize = new Point(oldSize.x - clientArea.width, oldSize.y - clientArea.height);
    Point newSize = new Point(contentSize.x + trimSize.x, contentSize.y + trimSize.y);
    shell.setSize(newSize);
    shell.setMinimumSize(newSize);
    return newSize;
  }

  /**
   * Only positive components grow the Shell, so it never shrinks. The new size also becomes the
   * minimum size.
   */
  public void grow(Point diff) {
    Point oldSize = shell.getSize();
    int diffx = diff.x > 0 ? diff.x : 0;
    int diffy = diff.y > 0 ? diff.y : 0;
    Point newSize = new Point(oldSize.x + diffx, oldSize.y + diffy);
    shell.setSize(newSize);
    shell.setMinimumSize(newSize);
  }

  /**
   * Looks up "<id>.<key>" first, then the bare key. A key with a leading "!" is returned literally
   * without it. An empty key gives "!key!", and a null key gives "!null!".
   */
  public String getString(String key, Object... objects) {
    if (!LangUtils.hasValue(key)) {
      return '!' + key + '!';
    }
    if (key.startsWith("!")) {
      return key.substring(1);
    }

    Text txt = Text.getInstance();
    String result = txt.getString(getId() + "." + key, objects);
    // A "!...!" result marks a missing id-scoped entry.
    if (result.startsWith("!") && result.endsWith("!")) {
      result = txt.getString(key, objects);
    }
    return result;
  }

  // Close with the ability to recall open to display this dialog again.
  public void close() {
    if (shell == null || shell.isDisposed()) {
      return;
    }
    shell.close();
  }

  // Lays out the dialog Shell if it is still open.
  public void layout(boolean changed, boolean all) {
    if (shell == null || shell.isDisposed()) {
      return;
    }
    shell.layout(changed, all);
  }
}
