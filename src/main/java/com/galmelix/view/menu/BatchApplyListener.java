package com.galmelix.view.menu;

import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;

/**
 * On OK, copies inputFields[i] into the child whose id is dataTypes[i]. TaskHelper children get
 * setText and GuildPanel children get setText too.
 */
final class BatchApplyListener extends ButtonHandler {
    private final ButtonItem okButton;

    private final byte[] dataTypes;

    private final NoviceScreen screen;

    private final ButtonItem cancelButton;

    private final TextItem[] inputFields;

    BatchApplyListener(ButtonItem okButton, byte[] dataTypes, NoviceScreen screen,
            TextItem[] inputFields, ButtonItem cancelButton) {
        this.okButton = okButton;
        this.dataTypes = dataTypes;
        this.screen = screen;
        this.inputFields = inputFields;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void handleButton(ButtonItem button) {
        if (button == this.okButton) {
            // inputFields must be at least as long as dataTypes. Ids that resolve to no child,
            // or to another type, are skipped without notice.
            for (int i = 0; i < this.dataTypes.length; i++) {
                final BaseSprite child = this.screen
                        .findChildById(this.dataTypes[i] & 0xFF);
                // A field whose form text was left as shown (its markup taken out) keeps its text.
                if (child instanceof TaskHelper && !this.inputFields[i].getCurrentValue()
                        .equals(this.inputFields[i].getValue())) {
                    final TaskHelper field = (TaskHelper) child;
                    field.setText(this.inputFields[i]
                            .getCurrentValue());
                } else if (child instanceof GuildPanel) {
                    final String text = this.inputFields[i]
                            .getCurrentValue();
                    ((GuildPanel) child)
                            .setText(text);
                }
            }

            UIActivity.instance.finish();
            // Returns so the cancel check is not evaluated after OK.
            return;
        }
        if (button == this.cancelButton) {
            UIActivity.instance.finish();
        }

    }
}
