/*
 * Builds SWT widgets inside one AppComposite and wires them into a shared event flow. Input
 * controls get the common change and key listeners, submit and cancel buttons get selection
 * listeners, and these all report through one Publisher as FormEvent submit, modify or cancel
 * events. Listeners registered with addListeners receive those events. Widget text is resolved as
 * keys through the parent's getString, and most labels and fields take the builder's font and
 * foreground from the parent composite. The ignoreEvents and autoFlush flags change how modify
 * events are handled and can be toggled at any time.
 */
package com.renrilin.swt.layout;

import com.ixlatra.desktop.events.Publisher;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.PieChart;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.ControlChangeAdapter;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Validate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public abstract class AbstractFormBuilder {

    /**
     * Widget data key: a control holding Boolean.TRUE under it has its events dropped by
     * changeListener, while other controls still report.
     */
    public static final String IGNORE_EVENTS = "IGNORE_EVENTS";

    private final AppComposite parent;

    /**
     * Every FormEvent of this builder goes out through this publisher, and addListeners registers
     * the receivers on it.
     */
    private final Publisher publisher = new Publisher();

    protected final ControlChangeListener changeListener;
    protected final KeyListener keyListener;
    private final SelectionListener submitSelectionListener;
    private final SelectionListener cancelSelectionListener;

    /**
     * Starts as the parent composite's style, copied in the constructor; createChild(String) and
     * createStyleableGroup use it, but createChild() does not.
     */
    private int defaultStyle = 0;

    /**
     * When true, changeListener flushes a ConfigFormField stored under the widget data key
     * "AUTO_FLUSH" before publishing the modify event.
     */
    private boolean autoFlush = false;

    /**
     * Checked first by changeListener; while true, every event passing through it is dropped, but
     * key-driven and button submit or cancel events still publish.
     */
    private boolean ignoreEvents = false;

    public AbstractFormBuilder(AppComposite parent) {
        this(parent, null);
    }

    /**
     * All listeners exist before the font is applied; a null font leaves the parent's current font
     * in place.
     */
    public AbstractFormBuilder(AppComposite parent, Font font) {
        final AbstractFormBuilder self = this;
        this.parent = parent;
        defaultStyle = parent.getStyle();

        // Filters in a fixed order: the builder-wide ignore flag, then the per-control
        // IGNORE_EVENTS flag, then the optional auto flush, and only then the publish.
        changeListener = new ControlChangeAdapter() {
            @Override
            public void handleModify(TypedEvent e) {
                if (self.isIgnoreEvents()) {
                    // temporarily ignoring events
                    return;
                }
                if (e.widget != null) {
                    Object o = e.widget.getData(IGNORE_EVENTS);
                    // Any non-Boolean value stored under the key is ignored, as is Boolean.FALSE,
                    // so the event goes on.
                    if (o != null && (o instanceof Boolean)) {
                        Boolean ignore = (Boolean) o;
                        if (ignore.booleanValue()) {
                            // we were asked to ignore this control
                            return;
                        }
                    }
                    // The flush runs before sendModifyEvent below, so form listeners see the field
                    // already flushed; controls without a ConfigFormField under "AUTO_FLUSH" are
                    // not flushed.
                    if (autoFlush) {
                        o = e.widget.getData("AUTO_FLUSH");
                        if (o != null && (o instanceof ConfigFormField)) {
                            ConfigFormField field = (ConfigFormField) o;
                            field.flush();
                        }
                    }
                }
                // A null widget skips the per-control checks but still publishes, with a null
                // source.
                self.sendModifyEvent(e);
            }
        };

        keyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Mac uses the Command key for CTRL+A where the rest of the world uses the Ctrl key
                int selectAllMask = SystemProperties.isOs(Os.Macintosh) ? SWT.COMMAND : SWT.CTRL;
                // The test only requires the select-all modifier bit, so other modifiers held at
                // the same time still trigger it, and only SWT Text widgets are selected.
                if ((e.stateMask & selectAllMask) > 0 && e.keyCode == 97 && (e.widget instanceof Text)) {
                    // CTRL+A for Select All
                    Text t = (Text) e.widget;
                    t.selectAll();
                } else if (e.stateMask == 0 && e.character == SWT.CR) {
                    self.publisher.send(new FormEvent.SubmitEvent(e.widget));
                }
            }
        };

        // Only a plain selection submits; default selection is left empty, as in the cancel
        // listener below.
        submitSelectionListener = new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                self.publisher.send(new FormEvent.SubmitEvent(e.widget));
            }
        };

        cancelSelectionListener = new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                self.publisher.send(new FormEvent.CancelEvent(e.widget));
            }
        };

        if (font != null) {
            setFont(font);
        }
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public ControlChangeListener getChangeListener() {
        return changeListener;
    }

    public void sendModifyEvent(TypedEvent e) {
        publisher.send(new FormEvent.ModifyEvent(e.widget));
    }

    public void sendModifyEvent(Widget w) {
        publisher.send(new FormEvent.ModifyEvent(w));
    }

    public AppComposite getComposite() {
        return parent;
    }

    public boolean isVisible() {
        return getComposite().isVisible();
    }

    public void setVisible(boolean visible) {
        getComposite().setVisible(visible);
    }

    public Font getFont() {
        return parent.getFont();
    }

    public void setFont(Font font) {
        parent.setFont(font);
    }

    public Color getColor() {
        return parent.getForeground();
    }

    public void setColor(Color color) {
        parent.setForeground(color);
    }

    public int getDefaultStyle() {
        return defaultStyle;
    }

    public void setDefaultStyle(int style) {
        this.defaultStyle = style;
    }

    /**
     * Resolves key with objects through the parent's getString and hands the result to
     * SWTUtil.setText, so the control type is whatever that helper accepts.
     */
    public void setControlString(Control control, String key, Object... objects) {
        String txt = getString(key, objects);
        SWTUtil.setText(control, txt);
    }

    public String getString(String key, Object... objects) {
        return parent.getString(key, objects);
    }

    /**
     * Each listener is registered by its getListener() under FormEvent.class, so it receives
     * submit, modify and cancel events alike.
     */
    public void addListeners(FormEvent.Listener... listeners) {
        for (FormEvent.Listener listener : listeners) {
            publisher.addListener(listener.getListener(), FormEvent.class);
        }
    }

    // -- Create Child Composites --
    public AppComposite createChild() {
        // Uses style 0 rather than the default style, unlike createChild(String).
        return createChild((String) null, 0);
    }

    public AppComposite createChild(String id) {
        return createChild(id, getDefaultStyle());
    }

    public AppComposite createChild(String id, int style) {
        return createChild(getComposite(), id, style);
    }

    public static AppComposite createChild(AppComposite parent) {
        return createChild(parent, (String) null, 0);
    }

    public static AppComposite createChild(AppComposite parent, String id) {
        return createChild(parent, id, 0);
    }

    /**
     * The id is dotted onto the parent's id: parent "main" with id "left" gives "main.left"; an id
     * without a value leaves the child with the parent's own id "main".
     */
    public static AppComposite createChild(AppComposite parent, String id, int style) {
        String cid = parent.getId();
        if (LangUtils.hasValue(id)) {
            cid += "." + id;
        }
        return new AppComposite(parent, cid, style);
    }

    /**
     * Builds a StyleableGroup with the default style, using the same dotted id rule as
     * createChild.
     */
    public StyleableGroup createStyleableGroup(String id) {
        String cid = this.getComposite().getId();
        if (LangUtils.hasValue(id)) {
            cid += "." + id;
        }
        return new StyleableGroup(getComposite(), cid, getDefaultStyle());
    }

    // -- Labels --
    public Label createLabel() {
        return createLabel((String) null);
    }

    public Label createLabel(String text) {
        // There is no createLabel(String, int), so this resolves to the varargs overload, which
        // passes SWT.WRAP on as a text parameter and always uses SWT.WRAP as the style.
        return createLabel(text, SWT.WRAP);
    }

    public Label createLabel(String text, Object... textParams) {
        // Text params are forwarded to getString for substitution into the resolved string.
        Label lbl = new Label(parent, SWT.WRAP);
        if (LangUtils.hasValue(text)) {
            lbl.setText(getString(text, textParams));
        }
        lbl.setFont(getFont());
        lbl.setForeground(getColor());
        return lbl;
    }

    public CustomText createCustomText() {
        return createCustomText((String) null);
    }

    public CustomText createCustomText(String text) {
        return createCustomText(text, SWT.WRAP);
    }

    /**
     * Wired to both changeListener and keyListener, so edits publish modify events and Enter
     * publishes a submit.
     */
    public CustomText createCustomText(String text, int style) {
        CustomText lbl = new CustomText(parent, style);
        if (LangUtils.hasValue(text)) {
            lbl.setText(getString(text));
        }
        lbl.setFont(getFont());
        lbl.setForeground(getColor());
        lbl.addModifyListener(changeListener);
        lbl.addKeyListener(keyListener);
        return lbl;
    }

    public TextComposite createTextComposite(String text, Object... textParams) {
        return createTextComposite(text, null, null, null, null, textParams);
    }

    /**
     * The fonts go straight to the TextComposite; no listeners are added and the builder's font
     * and color are not applied.
     */
    public TextComposite createTextComposite(String text, Font font, Font boldFont, Font italicFont, Font boldItalicFont,
        Object... textParams) {
        TextComposite lbl = new TextComposite(parent, font, boldFont, italicFont, boldItalicFont);
        if (LangUtils.hasValue(text)) {
            lbl.setText(getString(text, textParams));
        }
        return lbl;
    }

    // -- Buttons --
    public Button createRadioButton(boolean independant) {
        // SWT groups radio buttons that share a parent, so an independent button gets its own
        // FillLayout composite and stays out of its siblings' group; the returned button's parent
        // is then that wrapper, not the form composite.
        Composite p = parent;
        if (independant) {
            p = new Composite(p, 0);
            p.setLayout(new FillLayout());
        }
        Button button = new Button(p, SWT.RADIO);
        button.addSelectionListener(changeListener);
        button.setFont(getFont());
        return button;
    }

    public Button createRadioButton() {
        return createRadioButton(false);
    }

    public Button createCheckbox() {
        Button button = new Button(parent, SWT.CHECK);
        button.addSelectionListener(changeListener);
        button.setFont(getFont());
        return button;
    }

    public Button createCheckbox(String text, Object... params) {
        Button b = createCheckbox();
        if (LangUtils.hasValue(text)) {
            b.setText(getString(text, params));
        }
        return b;
    }

    /**
     * No listener is attached; callers wire its selection themselves, unlike
     * createSubmitImageButton below.
     */
    public ImageButton createImageButton(ImageSkin.ButtonSkin skin) {
        return new ImageButton(parent, skin);
    }

    public ImageButton createSubmitImageButton(ImageSkin.ButtonSkin skin) {
        ImageButton button = new ImageButton(parent, skin);
        button.addSelectionListener(submitSelectionListener);
        return button;
    }

    /**
     * Toggle and push buttons get no listener and no builder font; the name is resolved through
     * the parent's getString.
     */
    public Button createToggleButton(String buttonName) {
        Button b = new Button(parent, SWT.TOGGLE);
        b.setText(parent.getString(buttonName));
        return b;
    }

    public Button createButton() {
        return createButton(null);
    }

    public Button createButton(String buttonName, Object... objects) {
        Button b = new Button(parent, SWT.PUSH);
        if (LangUtils.hasValue(buttonName)) {
            b.setText(parent.getString(buttonName, objects));
        }
        return b;
    }

    /**
     * Pressing the button publishes a SubmitEvent with the button as source, through the same path
     * as Enter in a text field.
     */
    public Button createSubmitButton(String buttonName) {
        Button button = createButton(buttonName);
        button.addSelectionListener(submitSelectionListener);
        return button;
    }

    public Button createCancelButton(String buttonName) {
        Button button = createButton(buttonName);
        button.addSelectionListener(cancelSelectionListener);
        return button;
    }

    // -- Text Inputs --
    public Text createTextInputNonFiltered() {
        return createTextInput(false);
    }

    public Text createTextInput() {
        return createTextInput(true);
    }

    /**
     * The flag only decides whether the verify filter is added; both variants share the change,
     * key and focus handling.
     */
    private Text createTextInput(boolean filtered) {
        final Text textInput = new Text(parent, SWT.SINGLE | SWT.BORDER);
        textInput.addModifyListener(changeListener);
        textInput.addKeyListener(keyListener);
        // Selecting on focus means typing replaces the whole current value; empty fields are left
        // alone.
        textInput.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (LangUtils.hasValue(textInput.getText())) { // only select all if there is text
                    textInput.selectAll(); // select all to re-make highlight
                }
            }
        });

        if (filtered) {
            // Replaces the text being inserted with what Validate.filterNoEncode returns, so typed
            // or pasted text passes through it before reaching the control.
            textInput.addVerifyListener(new VerifyListener() {
                public void verifyText(VerifyEvent event) {
                    event.text = Validate.filterNoEncode(event.text);
                }
            });
        }
        return textInput;
    }

    // -- Text Area --
    public Text createTextArea() {
        return createTextArea(SWT.V_SCROLL);
    }

    public Text createTextArea(int flags) {
        // Caller flags are ORed onto BORDER and WRAP; the no-argument form adds a vertical scroll
        // bar, and the verify filter is always applied.
        final Text textInput = new Text(parent, SWT.BORDER | SWT.WRAP | flags);
        textInput.addModifyListener(changeListener);
        textInput.addKeyListener(keyListener);
        textInput.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (LangUtils.hasValue(textInput.getText())) { // only select all if there is text
                    textInput.selectAll(); // select all to re-make highlight
                }
            }
        });
        textInput.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent event) {
                event.text = Validate.filterNoEncode(event.text);
            }
        });
        return textInput;
    }

    // -- Read-Only Text --
    public Text createTextInputReadOnly() {
        return createTextInputReadOnly(null);
    }

    public Text createTextInputReadOnly(String text) {
        // No change or key listener is attached, so this control raises no form events; its
        // background copies the parent's.
        Text textInput = new Text(parent, 8);
        if (LangUtils.hasValue(text)) {
            SWTUtil.setText(textInput, getString(text));
        }
        textInput.setBackground(parent.getBackground());
        textInput.setFont(getFont());
        return textInput;
    }

    // -- Labeled Text --
    public LabeledText createLabeledText(String labelText) {
        // Gets change, key and focus handling like a text input, but no verify filter.
        final LabeledText textInput = new LabeledText(parent);
        if (LangUtils.hasValue(labelText)) {
            textInput.setLabel(getString(labelText));
        }
        textInput.addModifyListener(changeListener);
        textInput.addKeyListener(keyListener);
        textInput.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (LangUtils.hasValue(textInput.getText())) { // only select all if there is text
                    textInput.selectAll(); // select all to re-make highlight
                }
            }
        });
        return textInput;
    }

    // -- Password Inputs --
    public Text createPasswordInput() {
        // No focus select-all and no verify filter, unlike createTextInput.
        Text textInput = new Text(parent, SWT.BORDER | SWT.PASSWORD);
        textInput.addModifyListener(changeListener);
        textInput.addKeyListener(keyListener);
        return textInput;
    }

    public PasswordPrompt createPasswordPrompt() {
        PasswordPrompt pp = new PasswordPrompt(parent);
        pp.addModifyListener(changeListener);
        pp.addKeyListener(keyListener);
        return pp;
    }

    // -- Combo --
    public Combo createCombo() {
        return createCombo(null, null);
    }

    /**
     * Items are added only when both key1 and key2 have values; for example createCombo("a", "b",
     * "c") resolves three strings, adds each non-empty one, and sets the visible item count to
     * three.
     */
    public Combo createCombo(String key1, String key2, String... keys) {
        Combo combo = new Combo(parent, SWT.READ_ONLY);
        if (LangUtils.hasValue(key1) && LangUtils.hasValue(key2)) {
            List<String> values = new ArrayList<String>();
            values.add(getString(key1));
            values.add(getString(key2));
            for (String key : keys) {
                values.add(getString(key));
            }
            for (String value : values) {
                if (LangUtils.hasValue(value)) {
                    combo.add(value);
                }
            }
            // The count covers every resolved value, including any skipped above for being empty.
            combo.setVisibleItemCount(values.size());
        }
        combo.addModifyListener(changeListener);
        return combo;
    }

    // -- DateTime --
    public DateTime createDateTime(int styles) {
        // BORDER is always added to the caller's styles.
        DateTime dateTime = new DateTime(parent, styles | SWT.BORDER);
        dateTime.addSelectionListener(changeListener);
        return dateTime;
    }

    // -- List --
    public org.eclipse.swt.widgets.List createList() {
        org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
        list.addSelectionListener(changeListener);
        return list;
    }

    public HorizontalRule createHorizontalRule() {
        return new HorizontalRule(parent);
    }

    /**
     * colors is handed to setColors as given, an empty array when none are passed.
     */
    public PieChart createPieChart(int diameter, Color... colors) {
        PieChart graph = new PieChart(parent, diameter);
        graph.setColors(colors);
        return graph;
    }

    public Link createLink() {
        return createLink(null);
    }

    /**
     * Wraps and takes the builder font, but unlike createLabel no foreground color is set.
     */
    public Link createLink(String text, Object... objects) {
        Link lbl = new Link(parent, SWT.WRAP);
        if (LangUtils.hasValue(text)) {
            String str = getString(text, objects);
            SWTUtil.setText(lbl, str);
        }
        lbl.setFont(getFont());
        return lbl;
    }

    public ProgressBar createProgress() {
        return createProgress(null, SWT.NONE);
    }

    public ProgressBar createProgress(ImageSkin.ProgressSkin skin) {
        return createProgress(skin, SWT.NONE);
    }

    /**
     * The shorter overloads pass SWT.NONE, and the no-argument one also passes a null skin.
     */
    public ProgressBar createProgress(ImageSkin.ProgressSkin skin, int style) {
        return new ProgressBar(parent, skin, style);
    }

    public Slider createSlider(int minimum, int maximum, int thumb, int increment, int pageIncrement) {
        Slider slider = new Slider(parent, SWT.HORIZONTAL);
        // The selection starts at minimum; createSlider(0, 100, 10, 1, 10) opens at 0 with a thumb
        // of 10.
        slider.setValues(minimum, minimum, maximum, thumb, increment, pageIncrement);
        return slider;
    }

    public ImageWidget createImage(Image image) {
        return createImage(image, SWT.NONE);
    }

    public ImageWidget createImage(Image image, int styles) {
        return new ImageWidget(parent, image, styles);
    }

    public Browser createBrowser() {
        return createBrowser(SWT.NONE);
    }

    public Browser createBrowser(int style) {
        return new Browser(parent, style);
    }

    public void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }

    public boolean isAutoFlush() {
        return autoFlush;
    }

    /**
     * Affects only changeListener; submit and cancel events keep publishing while it is set.
     */
    public void setIgnoreEvents(boolean ignoreEvents) {
        this.ignoreEvents = ignoreEvents;
    }

    public boolean isIgnoreEvents() {
        return ignoreEvents;
    }
}
