/*
 * Shows a dialog whose title and layout follow the touch mode fixed at construction; both layouts
 * must hold hint_checkbox and hint_button, since onCreate looks up both either way. The OK button
 * only dismisses the dialog.
 */
package com.galsario.remote.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galsario.remote.R;
import com.galsario.remote.player.DesktopActivity;
import com.galsario.remote.player.DesktopActivity.TouchMode;

/**
 * Gesture hints (gesture mode) or the trackpad hint (trackpad mode). The checkbox, shown only when
 * asked for, is the "HINTCHECK" setting: checked shows the hints when a session starts.
 */
public class GestureHintDialog extends Dialog {

	private final boolean mShowCheckbox;
	private final TouchMode mMode;

	public GestureHintDialog(DesktopActivity activity, boolean showCheckbox, TouchMode mode) {
		super(activity);
		mShowCheckbox = showCheckbox;
		mMode = mode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mMode == TouchMode.TRACKPAD_MODE) {
			setTitle(R.string.trackpad_mode);
			setContentView(R.layout.trackpad_mode);
		} else {
			setTitle(R.string.hints_title);
			setContentView(R.layout.hints_dialog);
		}

		CheckBox checkBox = (CheckBox) findViewById(R.id.hint_checkbox);
		if (mShowCheckbox) {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
			// Checked by default when the setting was never written.
			checkBox.setChecked(sp.getBoolean("HINTCHECK", true));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Saved at each toggle; the button stores nothing.
					sp.edit().putBoolean("HINTCHECK", isChecked).commit();
				}
			});
		} else {
			// GONE rather than INVISIBLE, so the layout closes up the space.
			checkBox.setVisibility(View.GONE);
		}

		findViewById(R.id.hint_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
