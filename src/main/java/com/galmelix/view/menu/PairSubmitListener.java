/*
 * Takes two text fields and, once both are non-blank, copies them into the TaskHelper children 51
 * and 52 of the current screen and closes the activity. The first field is checked before the
 * second. A blank first field shows emptyFirstAction and a blank second field shows
 * emptySecondAction, and either way the dialog stays open. Cancel only closes.
 */
package com.galmelix.view.menu;

import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;

final class PairSubmitListener extends ButtonHandler {
    private final ButtonItem okButton;

    private final TextItem firstField;

    private final ButtonItem cancelButton;

    private final DialogHelper emptyFirstAction;

    private final TextItem secondField;

    private final DialogHelper emptySecondAction;

    PairSubmitListener(ButtonItem okButton, TextItem firstField,
            DialogHelper emptyFirstAction,
            TextItem secondField, DialogHelper emptySecondAction,
            ButtonItem cancelButton) {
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
            // The length test is already covered by the trim test, so this reduces to "not blank".
            // For example, "  " fails and shows emptyFirstAction without the second field being
            // checked.
            if (this.firstField.getCurrentValue().length() != 0
                    && !"".equals(this.firstField.getCurrentValue().trim())) { // 不为空则直接提交
                if (this.secondField.getCurrentValue().length() == 0
                        || "".equals(this.secondField.getCurrentValue().trim())) {
                    this.emptySecondAction.show();
                } else {
                    // Both targets are looked up and cast before either text is set. A child of
                    // the wrong type throws there, leaving both targets unchanged.
                    TaskHelper firstTarget = (TaskHelper) GameContext
                            .getInstance()
                            .getCurrentScreen()
                            .findChildById(51);
                    TaskHelper secondTarget = (TaskHelper) GameContext
                            .getInstance()
                            .getCurrentScreen()
                            .findChildById(52);
                    // Each target receives its own field's text: the first field goes to child 51,
                    // the second to child 52.
                    firstTarget
                            .setText(this.firstField
                                    .getCurrentValue());
                    secondTarget
                            .setText(this.secondField
                                    .getCurrentValue());
                    // The activity closes only after both targets are updated.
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
