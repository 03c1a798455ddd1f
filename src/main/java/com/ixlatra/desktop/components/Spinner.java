/*
 * An integer spin box made of a digits-only text field plus up and down image buttons, bounded by
 * a minimum and a maximum that may be given in either order. Arrow keys, page keys and both
 * buttons go through increment and decrement. These read the current text, step the value and
 * write it back through setValue, which clamps it into the range. Each change of a bound calls
 * filter, which shrinks the step sizes to fit the range and replaces the text field's verify
 * filter with one sized for the new bounds. An emptied field falls back to the minimum when focus
 * leaves it.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class Spinner extends AppComposite {

    /**
     * The defaults give a range of 1 to 100, with a single step of 1 and a page step of 10.
     */
    private int min = 1;
    private int max = 100;
    private int increment = 1;
    private int pageIncrement = 10;
    private final Text input;
    private final GridFormBuilder form;
    private TextFilter filter;

    private ImageButton up;
    private ImageButton down;
    private GridFormBuilder buttonForm;

    public Spinner(Composite parent) {
        this(parent, null, SWT.NONE);
    }

    public Spinner(Composite parent, String id, int style) {
        super(parent, id, style);
        final Spinner self = this;

        this.form = new GridFormBuilder(this);
        form.layout().compact().columns(2);

        input = form.createTextInput();
        // The verify filter is installed before the first value is written.
        filter();
        setValue(min);

        input.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
                // An empty field would read as 0 in getValue, so leaving it empty when focus moves
                // away restores the minimum.
                if (!LangUtils.hasValue(input.getText())) {
                    SWTUtil.setText(input, "" + getMinimum());
                }
            }

            public void focusGained(FocusEvent e) {
            }
        });

        input.addKeyListener(new KeyListener() {
            public void keyReleased(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.ARROW_UP) {
                    self.increment();
                    // Setting doit to false consumes the key, so the text field does not also act
                    // on it.
                    e.doit = false;
                } else if (e.keyCode == SWT.ARROW_DOWN) {
                    self.decrement();
                    e.doit = false;
                } else if (e.keyCode == SWT.PAGE_UP) {
                    self.pageUp();
                    e.doit = false;
                } else if (e.keyCode == SWT.PAGE_DOWN) {
                    self.pageDown();
                    e.doit = false;
                }
            }
        });

        buttonForm = form.createForm(1);
        buttonForm.layout().compact();
        up = buttonForm.createImageButton(CPImage.getButtonSkin("icon_up"));
        up.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                self.increment();
            }
        });

        down = buttonForm.createImageButton(CPImage.getButtonSkin("icon_down"));
        down.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                self.decrement();
            }
        });

        form.layout(input).size(30, -1);

    }

    /**
     * Only the child controls are switched; the composite itself keeps its own enabled state.
     */
    public void setEnabled(boolean e) {
        input.setEnabled(e);
        up.setEnabled(e);
        down.setEnabled(e);
    }

    public void pageDown() {
        decrement(pageIncrement);
    }

    public void pageUp() {
        increment(pageIncrement);
    }

    public void decrement() {
        decrement(increment);
    }

    public void increment() {
        increment(increment);
    }

    /**
     * Steps toward max and stops there: with min 1, max 100 and value 98, a step of 5 gives 100.
     * When min is greater than max, the value is lowered toward max instead. When min equals max,
     * nothing is added before setValue clamps.
     */
    private int increment(int inc) {
        int value = getValue();
        if (max > min) {
            value += inc;
            if (value > max) value = max;
        } else if (min > max) {
            value -= inc;
            if (value < max) value = max;
        }
        setValue(value);
        return getValue();
    }

    /**
     * Mirror of increment, moving toward min: with min 1, max 100 and value 3, a step of 5 gives
     * 1.
     */
    private int decrement(int inc) {
        int value = getValue();
        if (max > min) {
            value -= inc;
            if (value < min) value = min;
        } else if (min > max) {
            value += inc;
            if (value > min) value = min;
        }
        setValue(value);
        return getValue();
    }

    public Spinner setMinimum(int min) {
        this.min = min;
        return filter();
    }

    public int getMinimum() {
        return min;
    }

    public Spinner setMaximum(int max) {
        this.max = max;
        return filter();
    }

    public int getMaximum() {
        return max;
    }

    /**
     * A negative step becomes 1 and a step wider than the range becomes the range width. The
     * result is then capped at pageIncrement, so with range 1 to 100 and page step 10, a request
     * of 200 ends at 10.
     */
    public Spinner setIncrement(int increment) {
        int diff = Math.abs(max - min);
        if (increment > diff) {
            increment = diff;
        } else if (increment < 0) {
            increment = 1;
        }
        if (increment > pageIncrement) {
            increment = pageIncrement;
        }
        this.increment = increment;
        return this;
    }

    public int getIncrement() {
        return increment;
    }

    /**
     * A negative page step becomes 1 and one wider than the range becomes the range width. It is
     * then raised to the single step if it fell below it.
     */
    public Spinner setPageIncrement(int pageIncrement) {
        int diff = Math.abs(max - min);
        if (pageIncrement > diff) {
            pageIncrement = diff;
        } else if (pageIncrement < 0) {
            pageIncrement = 1;
        }
        if (pageIncrement < increment) {
            pageIncrement = increment;
        }
        this.pageIncrement = pageIncrement;
        return this;
    }

    public int getPageIncrement() {
        return pageIncrement;
    }

    /**
     * Clamps into the range whichever bound is larger, then writes the decimal text. For example,
     * with min 10 and max 1, a value of 20 becomes 10 and 0 becomes 1.
     */
    public Spinner setValue(int value) {
        if (max >= min) {
            if (value > max) {
                value = max;
            } else if (value < min) {
                value = min;
            }
        } else {
            if (value > min) {
                value = min;
            } else if (value < max) {
                value = max;
            }
        }

        input.setText(Integer.toString(value));
        return this;
    }

    /**
     * Returns 0 for an empty field; otherwise the text is parsed as a decimal int.
     */
    public int getValue() {
        String text = SWTUtil.getText(input);
        if (!LangUtils.hasValue(text)) {
            return 0;
        }
        return Integer.parseInt(text);
    }

    /**
     * For example, min 1 and max 100 give a width of 99, a text limit of three characters and a
     * filter range of 1 to 100. An increment of 0 becomes 1 if the range has any width. The old
     * filter is removed before the new one is added, so only one verify listener checks input.
     */
    private Spinner filter() {
        int diff = Math.abs(max - min);
        if (pageIncrement > diff) {
            pageIncrement = diff;
        }
        if (increment == 0 && diff > 0) {
            increment = 1;
        }
        if (increment > diff) {
            increment = diff;
        }

        if (filter != null) {
            input.removeVerifyListener(filter);
        }
        filter = new TextFilter(input);

        int textLimit;
        if (max >= min) {
            textLimit = Integer.toString(max).length();
            filter.setMaxNum(getMaximum());
            filter.setMinNum(getMinimum());
        } else {
            textLimit = Integer.toString(min).length();
            filter.setMaxNum(getMinimum());
            filter.setMinNum(getMaximum());
        }

        filter.setMaxChars(textLimit);
        // The pattern admits digits only, with no sign character.
        filter.setFilter("[0-9]*");
        return this;
    }

    /**
     * Data is stored on the text field, so code that reads data from the input sees what was set
     * on the spinner.
     */
    @Override
    public void setData(String name, Object o) {
        input.setData(name, o);
    }

    @Override
    public void setData(Object o) {
        input.setData(o);
    }

    /**
     * Listeners are attached to the text field, so SWT also notifies them when setValue rewrites
     * the text.
     */
    public void addModifyListener(ModifyListener l) {
        input.addModifyListener(l);
    }
}
