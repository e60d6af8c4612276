package com.galmelix.userinterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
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

	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		this.instance = this;
		getWindow().setFlags(128, 128);
		setRequestedOrientation(0);
		requestWindowFeature(1);
		getWindow().setFlags(1024, 1024);
		LinearLayout localLinearLayout = new LinearLayout(this);
		localLinearLayout.setOrientation(1);
		LinearLayout localLinearLayout2 = new LinearLayout(this);
		localLinearLayout2.setOrientation(1);
		RelativeLayout localRelativeLayout = new RelativeLayout(this);
		FormHolder form = FormHolder.instance;
		ArrayList http = form.getItems();
		int secure = http.size();
		int status = 0;
		for (int userId = 0;; userId++) {
			if (userId >= secure)
				break;
			Object userId1 = http.get(userId);
			if (userId1 instanceof String) {
				String cache = (String) userId1;
				TextView udid = new TextView(this);
				udid.setText(cache);
				localLinearLayout2.addView(udid);
			} else {
				switch (((FormItem) userId1).getType()) {
				case 1:
					TextItem channelId = (TextItem) userId1;
					TextView channel = new TextView(this);
					channel.setText(channelId.getLabel());
					EditText uid = new EditText(this);
					uid.setText(channelId.getValue());
					int cacheStrategy = channelId.getInputType();
					switch (cacheStrategy) {
					case 0:
						cacheStrategy = 1;
						break;
					case 1:
						cacheStrategy = 129;
						break;
					case 2:
						cacheStrategy = 2;
						break;
					}
					uid.setInputType(cacheStrategy);
					int secure2 = channelId.getMaxLength();

					uid.addTextChangedListener(new InputWatcher(this, uid,
							secure2, channelId));
					localLinearLayout2.addView(channel);
					localLinearLayout2.addView(uid);
					break;
				case 3:
					ChoiceItem checked = (ChoiceItem) userId1;
					TextView choiceLabel = new TextView(this);
					choiceLabel.setText(checked.getLabel());
					String[] options = checked.getOptions();
					if (options.length == 1) {
						CheckBox spinnerItem = new CheckBox(this);
						spinnerItem.setText(options[0]);
						spinnerItem.setOnCheckedChangeListener(new CheckBoxListener(this, checked, spinnerItem));
						localLinearLayout2.addView(spinnerItem);
					} else {
						Spinner spinner = new Spinner(this);
						ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						for (int i = 0; i < options.length; i++) {
							adapter.add(options[i]);
						}
						spinner.setAdapter(adapter);
						spinner.setOnItemSelectedListener(new SpinnerSelectListener(this, form, checked));
						localLinearLayout2.addView(choiceLabel);
						localLinearLayout2.addView(spinner);
					}
					break;
				case 2:
					ButtonItem buttonItem = (ButtonItem) userId1;
					Button button = new Button(this);
					button.setText(buttonItem.getLabel());
					button.setOnClickListener(new ButtonClickListener(
							this, form, buttonItem));
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							-2, -2);
					status++;
					params.addRule(5, status);
					params.width = 80;
					params.leftMargin = (80 * (status - 1));
					localRelativeLayout.addView(button, params);
				}
			}
		}
		localLinearLayout.addView(localLinearLayout2);
		localLinearLayout.addView(localRelativeLayout);
		setContentView(localLinearLayout);
	}

	protected Dialog onCreateDialog(int paramInt) {
		AlertDialog localAlertDialog = null;
		if (paramInt == 1) {
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
			localBuilder.setIcon(android.R.drawable.btn_star);
			localBuilder.setMessage(DialogHelper.dialogMessage);
			localBuilder.setTitle(DialogHelper.dialogTitle);
			localBuilder.setNeutralButton(("确定"),
					new DismissListener(this));
			localAlertDialog = localBuilder.create();
			localAlertDialog.show();
		}
		return localAlertDialog;
	}

	protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
		AlertDialog localAlertDialog = (AlertDialog) paramDialog;
		localAlertDialog.setMessage(DialogHelper.dialogMessage);
		localAlertDialog.setTitle(DialogHelper.dialogTitle);
		super.onPrepareDialog(paramInt, paramDialog);
	}
}
