package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class AnimatedImage extends Canvas {

    /**
     * loader - the loader which holds the image data for the animation
     * image - the current image being drawn
     * imageData - the current ImageData being drawn
     * imageDataIndex - the index to the current ImageData being drawn
     * currentThread - the thread controlling the animation
     */
    private final ImageLoader loader;
    private final boolean useGIFBackground;
    private Image image;
    private ImageData imageData;
    private int imageDataIndex;
    private Thread currentThread;

    /**
     * Only used to give each animation thread a distinct name; it is a shared static that is read
     * and incremented without synchronization.
     */
    private static int ANIMATION_COUNT = 0;

    public AnimatedImage(final Composite parent, final ImageLoader image) {
        this(parent, image, false);
    }
    
    /**
     * Construct an animated image on the given Composite, animating the frames
     * held by the given ImageLoader.
     * 
     * @param parent the Composite to draw upon
     * @param image the loader holding the animation frames
     * @param useGIFBackground whether to fill disposed frames with the GIF's own background color
     */
    public AnimatedImage(final Composite parent, final ImageLoader image, final boolean useGIFBackground) {
        // The style constant is passed through to Canvas as is; the frames are drawn through a GC,
        // not through a paint listener.
        super(parent, 540278784);

        setLayout(new FillLayout());
        this.loader = image;
        this.useGIFBackground = useGIFBackground;
        // Disposing the widget interrupts the animation thread, so the thread never outlives the
        // canvas it draws on.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(final DisposeEvent e) {
                stop();
            }
        });
    }

    /**
     * Creates the running thread if it isn't already created.
     */
    public void start() {
        // Calling start twice does not spawn a second thread; the first one keeps running until
        // stop.
        if (currentThread == null) {
            createThread();
        }
    }

    /**
     * Terminates the running thread which kills the animation as well
     */
    public void stop() {
        // Interrupting wakes the thread from its sleep, and its finally block queues the disposal
        // of the GCs and images on the UI thread.
        if (currentThread != null) {
            currentThread.interrupt();
            currentThread = null;
        }
    }

    /**
     * setRunning(boolean) - calls start() if running = true and turns off the animation
     * if running = false
     * 
     * @param running Starts the animation if true is passed, stops the animation when false is passed
     */
    public void setRunning(final boolean running) {
        if (running) {
            start();
        } else {
            stop();
        }
    }

    /**
     * Getter method to check whether an instance of this object is running
     * 
     * @return Is this an animation session running...
     */
    public boolean isRunning() {
        return (currentThread != null);
    }

    @Override
    public Point getSize() {
        // The size always reports the GIF's logical screen, regardless of layout.
        return new Point(loader.logicalScreenWidth, loader.logicalScreenHeight);
    }

    /**
     * Handles the drawing and animating in a safe manner for multi-threaded calls
     */
    private void createThread() {
        final AnimatedImage self = this;
        final Display display = getDisplay();
        final Color background = getBackground();
        final Image offScreenImage = new Image(display, loader.logicalScreenWidth, loader.logicalScreenHeight);
        final GC offScreenImageGC = new GC(offScreenImage);

        final GC shellGC = new GC(this);
        final ImageData[] imageDataArray = loader.data;
        currentThread = new Thread("GIF_" + ANIMATION_COUNT++) {
            @Override
            public void run() {
                if (self.getDisplay().isDisposed()) {
                    return;
                }
                try {
                    imageDataIndex = 0;

                    // An empty loader.data throws ArrayIndexOutOfBoundsException here, which
                    // neither catch clause handles.
                    imageData = imageDataArray[imageDataIndex];
                    // create the first image
                    display.asyncExec(new Runnable() {
                        public void run() {
                            if (self.isDisposed()) {
                                return;
                            }
                            self.image = new Image(display, self.imageData);
                            // fill the background of the off-screen buffer
                            // with the first image's background
                            offScreenImageGC.setBackground(background);
                            offScreenImageGC.fillRectangle(0, 0, self.loader.logicalScreenWidth, self.loader.logicalScreenHeight);
                            // draw the first image onto the off-screen buffer
                            offScreenImageGC.drawImage(self.image, 0, 0, self.imageData.width, self.imageData.height, self.imageData.x, self.imageData.y,
                                                       self.imageData.width, self.imageData.height);
                        }
                    });

                    // if loader.repeatCount=1 then no repeat, loader.repeatCount=2 then repeat once...
                    int repeatCount = self.loader.repeatCount;

                    // while not disposed and the loader.repeatCount equals zero or it hasn't been reached yet...
                    while (!isInterrupted() && !display.isDisposed() && !self.isDisposed()
                            && (self.loader.repeatCount == 0 || repeatCount > 0)) {
                        if (display.isDisposed() || self.isDisposed()) {
                            return;
                        }
                        display.asyncExec(new Runnable() {
                            public void run() {
                                if (self.isDisposed()) {
                                    return;
                                }
                                // Disposal applies to the frame just shown, before advancing.
                                // Fill-background clears its rectangle, and fill-previous redraws
                                // the current frame image over its own area. Any other method
                                // leaves the buffer untouched.
                                switch (self.imageData.disposalMethod) {
                                    case SWT.DM_FILL_BACKGROUND: {
                                        Color bgColor = null;
                                        // A backgroundPixel of -1 means the GIF defines none, so
                                        // the widget background is used instead.
                                        if (self.useGIFBackground && self.loader.backgroundPixel != -1) {
                                            bgColor = new Color(display, self.imageData.palette.getRGB(self.loader.backgroundPixel));
                                        }
                                        offScreenImageGC.setBackground(bgColor != null ? bgColor : background);
                                        offScreenImageGC.fillRectangle(self.imageData.x, self.imageData.y, self.imageData.width, self.imageData.height);
                                        if (bgColor != null) {
                                            bgColor.dispose();
                                        }
                                        break;
                                    }
                                    case SWT.DM_FILL_PREVIOUS:
                                        // restore what was there before this image was drawn
                                        offScreenImageGC.drawImage(self.image, 0, 0, self.imageData.width, self.imageData.height, self.imageData.x,
                                                                   self.imageData.y, self.imageData.width, self.imageData.height);
                                        break;
                                }
                                // if we have reached the end of the all the images which make up the
                                // animation then start again from the beginning
                                self.imageDataIndex = (self.imageDataIndex + 1) % imageDataArray.length;
                                self.imageData = imageDataArray[self.imageDataIndex];
                                // The previous frame image is disposed before it is replaced, so
                                // only one frame Image is alive at a time.
                                self.image.dispose();
                                self.image = new Image(display, self.imageData);

                                // draw the image onto the off-screen buffer
                                offScreenImageGC.drawImage(self.image, 0, 0, self.imageData.width, self.imageData.height, self.imageData.x,
                                                           self.imageData.y, self.imageData.width, self.imageData.height);

                                // draw this off-screen buffer to the shell
                                shellGC.drawImage(offScreenImage, 0, 0);
                            }
                        });

                        // sleep the amount of time as specified in the ImageData
                        int ms = self.imageData.delayTime * 10;
                        if (ms == 0) {
                            ms = 75;
                        }
                        if (ms < 20) {
                            ms += 30;
                        }
                        if (ms < 30) {
                            ms += 10;
                        }
                        Thread.sleep(ms);

                        // count one repeat each time the last image of the animation has been shown
                        if (self.imageDataIndex == imageDataArray.length - 1) {
                            repeatCount--;
                        }
                    }

                } catch (final SWTException ex) {
                    System.out.println("There was an error animating the GIF");
                } catch (final InterruptedException e) {
                    // stopped
                } finally {
                    // clean up SWT resources in the event-dispatching thread
                    if (!self.isDisposed() && !display.isDisposed()) {
                        display.asyncExec(new Runnable() {
                            public void run() {
                                if (!self.isDisposed()) {
                                    if (offScreenImage != null && !offScreenImage.isDisposed()) {
                                        offScreenImage.dispose();
                                    }
                                    if (offScreenImageGC != null && !offScreenImageGC.isDisposed()) {
                                        offScreenImageGC.dispose();
                                    }
                                    if (self.image != null && !self.image.isDisposed()) {
                                        self.image.dispose();
                                    }
                                    if (shellGC != null && !shellGC.isDisposed()) {
                                        shellGC.dispose();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };

        // As a daemon thread, the animation never keeps the JVM alive.
        currentThread.setDaemon(true);
        currentThread.start();

    }

    @Override
    public Point computeSize(final int wHint, final int hHint, final boolean changed) {
        return new Point(loader.logicalScreenWidth, loader.logicalScreenHeight);
    }

}
