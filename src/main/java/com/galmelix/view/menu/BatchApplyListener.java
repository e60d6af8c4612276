package com.galmelix.view.menu;

import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;

/**
 * On OK, copies inputFields[i] into the child whose id is slotIndexes[i]. TaskHelper children get
 * setText and GuildPanel children get setResourcePath.
 */
final class BatchApplyListener extends ButtonHandler {
    private final ButtonItem okButton;

    private final byte[] slotIndexes;

    private final NoviceScreen menuPanel;

    private final ButtonItem cancelButton;

    private final TextItem[] inputFields;

    BatchApplyListener(ButtonItem okButton, byte[] slotIndexes, NoviceScreen menuPanel,
            TextItem[] inputFields, ButtonItem cancelButton) {
        this.okButton = okButton;
        this.slotIndexes = slotIndexes;
        this.menuPanel = menuPanel;
        this.inputFields = inputFields;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void handleButton(ButtonItem button) {
        if (button == this.okButton) {
            // inputFields must be at least as long as slotIndexes. Ids that resolve to no child,
            // or to another type, are skipped without notice.
            for (int i = 0; i < this.slotIndexes.length; i++) {
                final BaseSprite child = this.menuPanel
                        .findChildById(this.slotIndexes[i] & 0xFF);
                // A field whose form text was left as shown (its markup taken out) keeps its text.
                if (child instanceof TaskHelper && !this.inputFields[i].getCurrentValue()
                        .equals(this.inputFields[i].getValue())) {
                    final TaskHelper taskMarket = (TaskHelper) child;
                    taskMarket.setText(this.inputFields[i]
                            .getCurrentValue());
                } else if (child instanceof GuildPanel) {
                    final String currentValue = this.inputFields[i]
                            .getCurrentValue();
                    ((GuildPanel) child)
                            .setResourcePath(currentValue);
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
