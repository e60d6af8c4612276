/*
 * Same OK and Cancel flow as PairSubmitListener. Non-blank values from both fields go to
 * TaskHelper children 51 and 52 of the current screen before closing, while a blank first or
 * second field shows its own empty action and keeps the dialog open.
 */
package com.galmelix.view.menu;

import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;

final class PairValidateListener extends ButtonHandler {
    private final ButtonItem okButton;

    private final TextItem firstField;

    private final ButtonItem cancelButton;

    private final DialogHelper emptyFirstAction;

    private final TextItem secondField;

    private final DialogHelper emptySecondAction;

    PairValidateListener(ButtonItem okButton, TextItem firstField,
            DialogHelper emptyFirstAction, TextItem secondField,
            DialogHelper emptySecondAction, ButtonItem cancelButton) {
        this.okButton = okButton;
        this.firstField = firstField;
        this.emptyFirstAction = emptyFirstAction;
        this.secondField = secondField;
        this.emptySecondAction = emptySecondAction;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void handleButton(ButtonItem button) {
        if (button == this.okButton) {
            // The first field must hold a non-whitespace character. Otherwise emptyFirstAction
            // shows and the second field is not examined.
            if (this.firstField.getCurrentValue().length() != 0
                    && !"".equals(this.firstField.getCurrentValue().trim())) {
                // An empty or all-space second field stops here, so nothing is copied when only
                // the first field is filled.
                if (this.secondField.getCurrentValue().length() == 0 
                        || "".equals(this.secondField.getCurrentValue().trim())) {
                    this.emptySecondAction.show();
                } else {
                    // Casts throw if child 51 or 52 is not a TaskHelper, and both casts happen
                    // before any setText.
                    TaskHelper firstTarget = (TaskHelper) GameContext.getInstance()
                            .getCurrentScreen().findChildById(51);
                    TaskHelper secondTarget = (TaskHelper) GameContext.getInstance()
                            .getCurrentScreen().findChildById(52);
                    firstTarget.setText(this.firstField.getCurrentValue());
                    secondTarget.setText(this.secondField.getCurrentValue());
                    // Closing comes last, so a failure while setting text leaves the dialog open.
                    UIActivity.instance.finish();
                }
            } else {
                this.emptyFirstAction.show();
            }
        } else if (button == this.cancelButton) {
            UIActivity.instance.finish();
        }
    }

}
