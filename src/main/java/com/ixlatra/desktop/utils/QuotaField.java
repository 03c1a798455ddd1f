/*
 * Connects a text field and a pair of radio-style buttons to a user's offered storage quota, which
 * is stored in bytes but shown as whole decimal gigabytes. Loading a value picks the button, fills
 * the text and enables it. Reading a value turns the button choice and text back into bytes. A
 * value of -1 stands for the automatic choice in both directions, and the constructor starts the
 * field in that state.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.model.UserModel;
import com.renrilin.swt.form.ModelFormFieldTextLong;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class QuotaField extends ModelFormFieldTextLong<UserModel> {
    private enum SpaceOfferedButton {
        AUTOMATIC,
        OTHER
    };

    /**
     * Maps each of the two buttons to its enum value, so the current selection can be read and set
     * as AUTOMATIC or OTHER instead of as widgets.
     */
    private final ButtonGroup<Button, SpaceOfferedButton> spaceOfferedButtonGroup = new ButtonGroup<Button, SpaceOfferedButton>();

    public QuotaField(Text control, Button automatic, Button other) {
        this(control, automatic, other, null);
    }

    public QuotaField(Text control, Button automatic, Button other, UserModel model) {
        super(model, control);
        spaceOfferedButtonGroup.add(automatic, SpaceOfferedButton.AUTOMATIC);
        spaceOfferedButtonGroup.add(other, SpaceOfferedButton.OTHER);
        // Only the OTHER choice allows typing a number. Choosing it also selects the existing text
        // and gives it focus so the user can overwrite it at once.
        spaceOfferedButtonGroup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean otherSelected = spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER;
                getControl().setEnabled(otherSelected);
                if (otherSelected) {
                    getControl().selectAll();
                    getControl().setFocus();
                }
            }
        });
        // Puts the widgets into the automatic state before any model is loaded, because -1 divides
        // to zero gigabytes.
        setValueInControl(Long.valueOf(-1L));

    }

    @Override
    protected Long getValueFromModel(UserModel lModel) {
        return lModel.getOfferedBytes();
    }

    @Override
    protected void setValueInControl(Long lValue) {
        Text lControl = getControl();
        // Integer division uses decimal gigabytes and truncates, so 5,500,000,000 bytes shows as
        // 5. Anything below 1,000,000,000, including -1, gives 0 and falls to AUTOMATIC.
        long allowedGigaBytes = lValue.longValue() / 1000000000L;
        if (allowedGigaBytes > 0) {
            spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.OTHER);
            SWTUtil.setText(lControl, "" + allowedGigaBytes);
        } else {
            spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.AUTOMATIC);
            SWTUtil.setText(lControl, "");
        }
        lControl.setEnabled(allowedGigaBytes > 0);
    }

    @Override
    public Long getValueFromControl() {
        // AUTOMATIC always yields -1, whatever the disabled text field still holds.
        if (spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.AUTOMATIC) {
            return -1L;
        } else {
            long offeredBytes = -1L;
            String offerGigaBytesValue = getControl().getText();
            // With OTHER selected, empty text or a non-numeric entry also yields -1, and "3" gives
            // 3,000,000,000 bytes.
            if (LangUtils.hasValue(offerGigaBytesValue)) {
                try {
                    offeredBytes = Long.parseLong(offerGigaBytesValue) * 1000000000L;
                } catch (NumberFormatException e) {
                    return -1L;
                }
            }
            return offeredBytes;
        }
    }
}
