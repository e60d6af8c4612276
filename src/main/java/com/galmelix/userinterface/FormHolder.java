package com.galmelix.userinterface;

import android.content.Intent;

import com.galmelix.view.canvas.GameView;

import java.io.Serializable;
import java.util.ArrayList;

public final class FormHolder implements Serializable {
	private static String formFlagKey = ("FLAG_FORM");
	private static String dataFlagKey = ("FLAG_DATA");
	public static FormHolder instance = null;
	private ArrayList items = new ArrayList();
	private String title = (String) null;
	private ButtonHandler dataHandler = (ButtonHandler) null;
	private ItemHandler formHandler = (ItemHandler) null;

	public FormHolder(String paramString) {
		instance = this;
		this.title = paramString;
	}

	public static void launchUIActivity() {
		Intent localIntent = new Intent();
		localIntent.setAction("com.galmelix.UIActivity");
		GameView.activity.startActivity(localIntent);
	}

	public final ButtonHandler getDataHandler() {
		return this.dataHandler;
	}

	public final void addItem(FormItem item) {
		this.items.add(item);
	}

	public final void setFormHandler(ItemHandler itemHandler) {
		this.formHandler = itemHandler;
	}

	public final void setDataHandler(ButtonHandler buttonHandler) {
		this.dataHandler = buttonHandler;
	}

	public final void addTextItem(String text) {
		this.items.add(text);
	}

	public final ItemHandler getFormHandler() {
		return this.formHandler;
	}

	public final void addFormItem(FormItem formItem) {
		this.items.add(formItem);
	}

	public final ArrayList getItems() {
		return this.items;
	}
}
