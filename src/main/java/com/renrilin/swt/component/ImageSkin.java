/*
 * Groups the images and colors that describe how skinned widgets look in each state. A
 * TriHorizontalSkin is a left, middle and right image triple, treated as usable when its middle
 * image is set. TabSkin and ButtonSkin hold one triple per state. ProgressSkin holds either images
 * or colors for a bar, and chooses images whenever a foreground image is present.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public abstract class ImageSkin {

  /**
   * There are two states, and each triple starts empty, so neither is available until images are
   * assigned.
   */
  public static class TabSkin {
    public TriHorizontalSkin enabled = new TriHorizontalSkin();
    public TriHorizontalSkin disabled = new TriHorizontalSkin();
  }

  /**
   * The fields are public and start as empty triples; ImageButton reads them directly when
   * choosing images.
   */
  public static class ButtonSkin {
    public TriHorizontalSkin enabled = new TriHorizontalSkin();
    public TriHorizontalSkin disabled = new TriHorizontalSkin();
    public TriHorizontalSkin down = new TriHorizontalSkin();
    public TriHorizontalSkin hover = new TriHorizontalSkin();
  }

  public static class TriHorizontalSkin {

    public Image left;
    public Image middle;
    public Image right;

    public TriHorizontalSkin() {
    }

    public TriHorizontalSkin(Image left, Image middle, Image right) {
      this.left = left;
      this.middle = middle;
      this.right = right;
    }

    /**
     * Only the middle image is checked: caps without a middle count as unavailable, while a middle
     * without caps counts as available.
     */
    public boolean isAvailable() {
      return middle != null;
    }
  }

  /**
   * 
   * If foregroundImage is null, uses colors. If foregroundImage is not null, uses the images.
   */
  public static class ProgressSkin {

    private boolean animationEnabled = false;
    private Image indeterminateImage;
    private Image foregroundImage;
    private Image backgroundImage;
    /**
     * The defaults come from the current display's system colors, so a ProgressSkin must be
     * created on a UI thread, where Display.getCurrent is not null. Every constructor runs these
     * initializers.
     */
    private Color foregroundColor = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE);
    private Color backgroundColor = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
    private Color indeterminateColor = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_CYAN);

    public ProgressSkin() {
    }

    /**
     * The image form keeps the default colors; a non-null left image makes isImage true.
     */
    public ProgressSkin(Image left, Image right, Image indeterminate, boolean animationEnabled) {
      this.animationEnabled = animationEnabled;
      foregroundImage = left;
      backgroundImage = right;
      indeterminateImage = indeterminate;
    }

    /**
     * The color form leaves every image null, so isColor is true.
     */
    public ProgressSkin(Color left, Color right, Color indeterminate) {
      foregroundColor = left;
      backgroundColor = right;
      indeterminateColor = indeterminate;
    }

    /**
     * @return the animationEnabled
     */
    public boolean isAnimationEnabled() {
      return animationEnabled;
    }

    /**
     * @return the foregroundImage
     */
    public Image getForegroundImage() {
      return foregroundImage;
    }

    /**
     * @return the backgroundImage
     */
    public Image getBackgroundImage() {
      return backgroundImage;
    }

    /**
     * @return the indeterminateImage
     */
    public Image getIndeterminateImage() {
      return indeterminateImage;
    }

    /**
     * @return the indeterminateColor
     */
    public Color getIndeterminateColor() {
      return indeterminateColor;
    }

    /**
     * @return the foregroundColor
     */
    public Color getForegroundColor() {
      return foregroundColor;
    }

    /**
     * @return the backgroundColor
     */
    public Color getBackgroundColor() {
      return backgroundColor;
    }

    public boolean isColor() {
      // Decided by the foreground image alone; the background and indeterminate images are not
      // checked.
      return foregroundImage == null;
    }

    public boolean isImage() {
      return foregroundImage != null;
    }
  }
}
