/*
 * Draws a labelled text box on a NoviceScreen and edits its text through an Android form. setText
 * stores the raw text and renders its markup once into a cached image that paint draws. Key 14 or
 * 17, or a touch on the control, calls edit. edit builds a FormHolder with TextItems and hands
 * them to a listener that applies the typed values when OK is pressed. The static open does the
 * same for every TaskHelper and GuildPanel on a screen at once. Password-style fields (style 1)
 * are painted as stars instead of the image.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Image;
import com.galmelix.markup.TextLayout;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.FormHolder;
import com.galmelix.userinterface.Placeholder;
import com.galmelix.userinterface.TextItem;
import com.galmelix.view.canvas.GameView;

import java.util.Vector;

/**
 * A label with a text field (layout type 2). Confirming or touching the field opens an Android form
 * to type the text.
 */
public final class TaskHelper extends BaseSprite {
	/**
	 * Horizontal split: the label starts at posX, and the box starts labelWidth further right and
	 * is inputWidth wide.
	 */
	private short labelWidth;
	private short inputWidth;
	private String label = "";
	private String text = "";
	// The text drawn through its markup (colours, item icons such as 金 103 and 银 102).
	private Image image;
	/**
	 * Passed as the TextItem length limit; 15 until setMaxLength changes it.
	 */
	private short maxLength = 15;
	// The two parts of a price typed on the number pad screens.
	public String integerPart;
	public String fractionPart;
	public String detail;
	public String extra;

	/**
	 * kind becomes the sprite type, which the forms send as the data type telling the listener
	 * which value the text belongs to.
	 */
	public TaskHelper(byte index, short x, short y, short width, short height, NoviceScreen screen, byte kind) {
		super(index, x, y, width, height, screen);
		this.setType(kind);
		this.focusable = true;
	}

	public final void setWidths(short labelWidth, short inputWidth) {
		this.labelWidth = labelWidth;
		this.inputWidth = inputWidth;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final void setMaxLength(short maxLength) {
		this.maxLength = maxLength;
	}

	public final void setText(String text) {
		this.text = text;
		// The rendered image is rebuilt only here, so changing text any other way leaves paint
		// showing the old image.
		TextLayout.getInstance().load(text);
		this.image = TextLayout.getInstance().toBitmap();
	}

	public final String getText() {
		return this.text;
	}

	// The text without its markup tags, as an Android form shows it.
	private String plainText() {
		// Removes only tags that begin with "</", with an optional "&<digits><digits>" after the
		// slash, up to the next ">". For example "</abc>Gold" becomes "Gold". Tags that open with
		// "<" alone stay in the text.
		return this.text.replaceAll("</(&<\\d+><\\d+>)?[^>]*>", "");
	}

	/**
	 * Opens one form for every text field and text panel of the screen; OK copies the typed texts
	 * back into them.
	 */
	static void open(NoviceScreen screen) {
		FormHolder form = new FormHolder("编辑");
		Vector children = screen.getChildren();
		Vector targets = new Vector();
		// Keeps the children's order, so the form's fields appear in the same order as the
		// controls on the screen.
		for (int index = 0; index < children.size(); ++index) {
			Object child = children.elementAt(index);
			if (child instanceof TaskHelper || child instanceof GuildPanel) {
				targets.addElement(child);
			}
		}

		// dataTypes and inputs are parallel: entry i of each belongs to the same control, which is
		// the contract BatchApplyListener receives.
		byte[] dataTypes = new byte[targets.size()];
		TextItem[] inputs = new TextItem[targets.size()];
		for (int index = 0; index < inputs.length; ++index) {
			BaseSprite target = (BaseSprite) targets.elementAt(index);
			dataTypes[index] = (byte) target.getType();
			if (target instanceof TaskHelper) {
				TaskHelper field = (TaskHelper) target;
				inputs[index] = new TextItem(field.label, field.plainText(), field.maxLength, field.style);
			} else {
				// Panels get no label, a 200-character limit and style 0, whatever their own
				// settings are.
				inputs[index] = new TextItem("", ((GuildPanel) target).getText(), 200, 0);
			}
			form.addFormItem(inputs[index]);
		}

		ButtonItem okButton = new ButtonItem("确认", 0, 0);
		ButtonItem backButton = new ButtonItem("返回", 1, 1);
		form.addFormItem(okButton);
		form.addFormItem(backButton);
		form.setDataHandler(new BatchApplyListener(okButton, dataTypes, screen, inputs, backButton));
		FormHolder.launchUIActivity();
	}

	// Opens the form for this field. The account and password fields of the login screens are
	// typed together.
	private void edit() {
		FormHolder form = new FormHolder(this.label);
		ButtonItem okButton = new ButtonItem("确认", 0, 0);
		ButtonItem backButton = new ButtonItem("返回", 1, 1);
		// On login screens 20 and 220, editing either the account field (type 51) or the password
		// field (type 52) opens both fields together. Both children must exist and be TaskHelpers,
		// or the casts and reads below fail.
		if ((this.screen.screenId == 20 || this.screen.screenId == 220) && (this.getType() == 51 || this.getType() == 52)) {
			TaskHelper account = (TaskHelper) this.screen.findChildById(51);
			TaskHelper password = (TaskHelper) this.screen.findChildById(52);
			// These two items start from the raw text, not plainText, unlike the single-field
			// path.
			TextItem accountItem = new TextItem(account.label, account.text, account.maxLength, account.style);
			TextItem passwordItem = new TextItem(password.label, password.text, password.maxLength, password.style);
			DialogHelper accountWarning = new DialogHelper("警告", "用户名不能为空", Placeholder.EMPTY);
			DialogHelper passwordWarning = new DialogHelper("警告", "密码不能为空", Placeholder.EMPTY);
			form.addFormItem(accountItem);
			form.addFormItem(passwordItem);
			form.addFormItem(okButton);
			form.addFormItem(backButton);
			// The two screens differ only in the listener: screen 20 gets PairSubmitListener and
			// screen 220 gets PairValidateListener.
			if (this.screen.screenId == 20) {
				form.setDataHandler(new PairSubmitListener(okButton, accountItem, accountWarning, passwordItem, passwordWarning, backButton));
			} else {
				form.setDataHandler(new PairValidateListener(okButton, accountItem, accountWarning, passwordItem, passwordWarning, backButton));
			}
		} else {
			TextItem input = new TextItem(this.label, this.plainText(), this.maxLength, this.style);
			form.addFormItem(input);
			form.addFormItem(okButton);
			form.addFormItem(backButton);
			// Single-element arrays let one field go through the same BatchApplyListener that open
			// uses for the whole screen.
			form.setDataHandler(new BatchApplyListener(okButton, new byte[] { (byte) this.getType() }, this.screen, new TextItem[] { input }, backButton));
		}
		FormHolder.launchUIActivity();
	}

	@Override
	protected final void handleKeys() {
		// Key 14 or 17 opens the editor; keys 10 to 13 hand focus on through moveFocus.
		if (this.consumeKey(14) || this.consumeKey(17)) {
			this.edit();
		} else if (this.consumeKey(10) || this.consumeKey(11) || this.consumeKey(12) || this.consumeKey(13)) {
			this.moveFocus(this.screen);
		}
	}

	@Override
	protected final void paint(CanvasPainter painter) {
		if (!this.visible) {
			return;
		}
		// Subtraction binds tighter than the shift, so the line is centred vertically. A height of
		// 30 with a line height of 20 gives posY + 5.
		int textY = this.posY + (this.height - GameView.lineHeight >> 1);
		painter.setColor(16775581);
		painter.drawText(this.label, this.posX, textY, 20);
		int boxX = this.posX + this.labelWidth;
		// The frame uses the label colour while focused and the darker colour otherwise.
		painter.setColor(this.focused ? 16775581 : 9145227);
		painter.strokeRect(boxX, this.posY, this.inputWidth, this.height);
		String shown = this.text;
		// Style 1 is a password field; it shows one star a character.
		if (this.style == 1) {
			StringBuffer stars = new StringBuffer();
			for (int index = 0; index < this.text.length(); ++index) {
				stars.append('*');
			}
			shown = stars.toString();
		}
		painter.setColor(16777215);
		// The clip keeps long text inside the box; the clip is then reset to the whole screen, not
		// to any earlier clip.
		painter.clipRect(boxX, this.posY, this.inputWidth, this.height);
		if (this.style == 1) {
			painter.drawText(shown, boxX + 4, textY, 20);
		} else if (this.image != null) {
			painter.drawAligned(this.image, boxX + 4, textY, 20);
		}
		painter.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
	}

	@Override
	protected final void handleTouch() {
		if (this.visible && GameView.consumeTouchIn(this.posX, this.posY, this.width, this.height)) {
			this.edit();
		}
	}

	@Override
	protected final void onFocusLost(BaseSprite next) {
	}

	@Override
	protected final void paintMenu(CanvasPainter painter) {
	}

	@Override
	protected final void paintOverlay(CanvasPainter painter) {
	}

	@Override
	protected final boolean isMenuOpen() {
		return false;
	}

	@Override
	protected final void handleMenuKeys() {
	}

	@Override
	protected final void tick() {
	}

	@Override
	protected final void handleMenuTouch() {
	}

	@Override
	protected final void onFocusGained() {
	}

	@Override
	protected final void handleDrag() {
	}

	@Override
	protected final void handleRelease() {
	}
}
