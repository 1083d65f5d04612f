/*
 * Builds a fixed alert from the id at construction. The dialog's context and the activity to act
 * on are passed separately; that activity opens the store page, gets finished and holds the
 * preferences. An id with no case leaves a dialog with only the edition title.
 */
package com.galsario.remote.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.galsario.remote.R;
import com.galsario.remote.utils.Common;

/**
 * Alerts opened by id: 9 licence refused, 10 rating prompt, 201 free edition's one-minute warning,
 * 202 free edition's session end, 204 NOOK trial end.
 */
public class SimpleAlertDialog extends AlertDialog {

	private Activity mActivity;

	public SimpleAlertDialog(Context context, Activity activity, int id) {
		super(context);
		mActivity = activity;

		// The default title; ids 9 and 10 replace it.
		setTitle(Common.isFreeMode() ? R.string.app_name_free : R.string.app_name);

		switch (id) {
		case 9:
			setTitle(R.string.unlicensed_dialog_title);
			setMessage(context.getString(R.string.unlicensed_dialog_body));
			// Back cannot dismiss it, so the only ways out are the two buttons, and both finish
			// the activity.
			setCancelable(false);
			setButton(BUTTON_POSITIVE, context.getString(R.string.buy_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openStorePage();
							// The activity finishes even when the store page could not be opened.
							mActivity.finish();
						}
					});
			setButton(BUTTON_NEGATIVE, context.getString(R.string.quit_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mActivity.finish();
						}
					});
			break;
		case 10:
			setTitle(R.string.rating_title);
			setMessage(context.getString(R.string.rating_message));
			setButton(BUTTON_POSITIVE, context.getString(R.string.rating_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The flag is cleared before the store opens, so answering yes ends
							// the prompts even when no store app is there.
							stopAskingRating();
							openStorePage();
						}
					});
			// A null listener only dismisses; ASK_RATING is left as it was, so the prompt can come
			// back.
			setButton(BUTTON_NEUTRAL, context.getString(R.string.rating_remind_me_later), (DialogInterface.OnClickListener) null);
			setButton(BUTTON_NEGATIVE, context.getString(R.string.rating_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopAskingRating();
						}
					});
			break;
		case 201:
			setMessage(context.getString(R.string.free_hint));
			setButton(BUTTON_POSITIVE, context.getString(R.string.ok_button), (DialogInterface.OnClickListener) null);
			break;
		case 202:
			setMessage(context.getString(R.string.free_timeout));
			setButton(BUTTON_POSITIVE, context.getString(R.string.upgrade_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openStorePage();
						}
					});
			setButton(BUTTON_NEGATIVE, context.getString(R.string.close_button), (DialogInterface.OnClickListener) null);
			break;
		case 204:
			setMessage(context.getString(R.string.nook_trial_hint));
			setButton(BUTTON_POSITIVE, context.getString(R.string.ok_button), (DialogInterface.OnClickListener) null);
			break;
		default:
			break;
		}
	}

	/**
	 * Only shows the app's store page; nothing is bought here.
	 */
	private void openStorePage() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + mActivity.getPackageName()));
		try {
			mActivity.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * MainActivity asks for a rating only while ASK_RATING is true.
	 */
	private void stopAskingRating() {
		// commit writes at once, before the store page opens or the flag is read again.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
				.putBoolean("ASK_RATING", false).commit();
	}
}
