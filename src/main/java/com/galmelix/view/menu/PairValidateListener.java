package com.galmelix.view.menu;

import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;

/**
 * Same rules as PairSubmitListener. Both fields must be non-blank, and the first is checked before
 * the second. The values go to TaskHelper children 51 and 52.
 */
final class PairValidateListener extends ButtonHandler {
    private final ButtonItem okButton;

    private final TextItem firstField;

    private final ButtonItem cancelButton;

    private final DialogHelper emptyFirstAction;

    private final TextItem secondField;

    private final DialogHelper emptySecondAction;

    /**
     * Argument order is: OK button, first field, first-empty alert, second field, second-empty
     * alert, cancel button.
     */
    PairValidateListener(ButtonItem buttonTitle, TextItem menuItem,
            DialogHelper dialog1, TextItem menuItem1,
            DialogHelper dialog2, ButtonItem buttonTitle1) {
        this.okButton = buttonTitle;
        this.firstField = menuItem;
        this.emptyFirstAction = dialog1;
        this.secondField = menuItem1;
        this.emptySecondAction = dialog2;
        this.cancelButton = buttonTitle1;
    }

    @Override
    public final void handleButton(ButtonItem buttonItem) {
        if (buttonItem == this.okButton) {
            // When both fields are blank, only the first alert is shown.
            if (this.firstField.getCurrentValue().length() != 0
                    && !"".equals(this.firstField.getCurrentValue().trim())) {
                if (this.secondField.getCurrentValue().length() == 0 
                        || "".equals(this.secondField.getCurrentValue().trim())) {
                    this.emptySecondAction.show();
                } else {
                    // Both lookups must be TaskHelper instances. Otherwise this throws before the
                    // dialog finishes.
                    TaskHelper panel = (TaskHelper) GameContext.getInstance()
                            .getCurrentScreen().findChildById(51);
                    TaskHelper panel2 = (TaskHelper) GameContext.getInstance()
                            .getCurrentScreen().findChildById(52);
                    panel.setText(this.firstField.getCurrentValue());
                    panel2.setText(this.secondField.getCurrentValue());
                    UIActivity.instance.finish();
                }
            } else {
                this.emptyFirstAction.show();
            }
        } else if (buttonItem == this.cancelButton) {
            UIActivity.instance.finish();
        }
    }

}
