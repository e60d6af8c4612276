/*
 * Describes the form that UIActivity builds: an ordered list mixing plain strings, shown as text,
 * with FormItems, plus the handlers for button clicks and spinner selections. Each constructor
 * call replaces the static instance, and UIActivity reads that instance in onCreate. The form must
 * therefore be built and filled before launchUIActivity starts the activity.
 */
package com.galmelix.userinterface;

import android.content.Intent;

import com.galmelix.view.canvas.GameView;

import java.io.Serializable;
import java.util.ArrayList;

public final class FormHolder implements Serializable {
	private static String formFlagKey = ("FLAG_FORM");
	private static String dataFlagKey = ("FLAG_DATA");
	public static FormHolder instance = null;
	/**
	 * The order of this list is the order of views on screen, except that buttons always go to a
	 * separate row below.
	 */
	private ArrayList items = new ArrayList();
	private String title = null;
	private ButtonHandler dataHandler = null;
	private ItemHandler formHandler = null;

	public FormHolder(String title) {
		instance = this;
		this.title = title;
	}

	/**
	 * Starts the activity through an implicit intent with this action, sent from GameView's
	 * activity.
	 */
	public static void launchUIActivity() {
		Intent intent = new Intent();
		intent.setAction("com.galmelix.UIActivity");
		GameView.activity.startActivity(intent);
	}

	public final ButtonHandler getDataHandler() {
		return this.dataHandler;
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
