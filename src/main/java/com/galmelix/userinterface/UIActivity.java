/*
 * Builds a full-screen landscape form from FormHolder.instance and hosts the message dialog that
 * DialogHelper requests. onCreate walks the holder's items in order. Strings become labels, text
 * items become a label plus an EditText watched by InputWatcher, choice items become a checkbox or
 * a spinner, and buttons go into a separate row under all the fields. Listeners write user input
 * back into the item objects and forward clicks and selections to the holder's handlers.
 */
package com.galmelix.userinterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class UIActivity extends Activity {
	public static UIActivity instance = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so DialogHelper.show can call showDialog on this activity; it always points at
		// the most recently created one.
		instance = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// requestWindowFeature must be called before setContentView, which is why the window is
		// configured before any view is built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout fieldsLayout = new LinearLayout(this);
		fieldsLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout buttonRow = new RelativeLayout(this);
		// Expects a FormHolder to have been constructed before launch; if none exists, instance is
		// null and onCreate fails here.
		FormHolder form = FormHolder.instance;
		ArrayList items = form.getItems();
		int count = items.size();
		int buttonCount = 0;
		for (int index = 0;; index++) {
			if (index >= count)
				break;
			Object item = items.get(index);
			if (item instanceof String) {
				String text = (String) item;
				TextView textView = new TextView(this);
				textView.setText(text);
				fieldsLayout.addView(textView);
			} else {
				switch (((FormItem) item).getType()) {
				case 1:
					TextItem textItem = (TextItem) item;
					TextView label = new TextView(this);
					label.setText(textItem.getLabel());
					EditText input = new EditText(this);
					input.setText(textItem.getValue());
					int inputType = textItem.getInputType();
					// Maps TextItem codes 0, 1 and 2 to plain text, password text and number; any
					// other value is passed to setInputType unchanged.
					switch (inputType) {
					case 0:
						inputType = InputType.TYPE_CLASS_TEXT;
						break;
					case 1:
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
						break;
					case 2:
						inputType = InputType.TYPE_CLASS_NUMBER;
						break;
					}
					input.setInputType(inputType);
					int maxLength = textItem.getMaxLength();

					// The watcher enforces maxLength, so the EditText itself has no length filter.
					input.addTextChangedListener(new InputWatcher(this, input,
							maxLength, textItem));
					fieldsLayout.addView(label);
					fieldsLayout.addView(input);
					break;
				case 3:
					ChoiceItem choiceItem = (ChoiceItem) item;
					TextView choiceLabel = new TextView(this);
					choiceLabel.setText(choiceItem.getLabel());
					String[] options = choiceItem.getOptions();
					// Exactly one option gives a checkbox labeled with that option, and the item's
					// label is not added. Zero or several options give a label and a spinner.
					// options must not be null.
					if (options.length == 1) {
						CheckBox checkBox = new CheckBox(this);
						checkBox.setText(options[0]);
						checkBox.setOnCheckedChangeListener(new CheckBoxListener(this, choiceItem, checkBox));
						fieldsLayout.addView(checkBox);
					} else {
						Spinner spinner = new Spinner(this);
						// Adapter positions match indexes into getOptions, so the position the
						// spinner reports is the option index.
						ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						for (int i = 0; i < options.length; i++) {
							adapter.add(options[i]);
						}
						spinner.setAdapter(adapter);
						spinner.setOnItemSelectedListener(new SpinnerSelectListener(this, form, choiceItem));
						fieldsLayout.addView(choiceLabel);
						fieldsLayout.addView(spinner);
					}
					break;
				case 2:
					ButtonItem buttonItem = (ButtonItem) item;
					Button button = new Button(this);
					button.setText(buttonItem.getLabel());
					button.setOnClickListener(new ButtonClickListener(
							this, form, buttonItem));
					// Each button is 80 px wide and shifted right by 80 px for every earlier
					// button, so the buttons sit side by side; the third gets a left margin of
					// 160.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					buttonCount++;
					params.addRule(RelativeLayout.ALIGN_LEFT, buttonCount);
					params.width = 80;
					params.leftMargin = (80 * (buttonCount - 1));
					buttonRow.addView(button, params);
				}
			}
		}
		rootLayout.addView(fieldsLayout);
		rootLayout.addView(buttonRow);
		setContentView(rootLayout);
	}

	/**
	 * Builds only id 1, from DialogHelper's static texts; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		if (id == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.btn_star);
			builder.setMessage(DialogHelper.dialogMessage);
			builder.setTitle(DialogHelper.dialogTitle);
			builder.setNeutralButton(("确定"),
					new DismissListener(this));
			dialog = builder.create();
			dialog.show();
		}
		return dialog;
	}

	/**
	 * The activity reuses a dialog after first creating it, so the title and message are refreshed
	 * here from DialogHelper's statics before each showing.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		AlertDialog alertDialog = (AlertDialog) dialog;
		alertDialog.setMessage(DialogHelper.dialogMessage);
		alertDialog.setTitle(DialogHelper.dialogTitle);
		super.onPrepareDialog(id, dialog);
	}
}
