package com.galsario.remote.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galsario.remote.MainActivity;
import com.galsario.remote.R;
import com.galsario.remote.bean.ServerBean;

/**
 * Password prompt for a computer. MainActivity keeps one instance (dialog 3) and passes the
 * computer and the hint type to onPrepareDialog each time it is shown.
 */
public class InputPasswordDialog extends AlertDialog {

	private MainActivity mMain;
	private ServerBean mBean;
	private EditText mPwdEdit;
	private CheckBox mSavePwd;

	public InputPasswordDialog(MainActivity main) {
		super(main);
		mMain = main;

		View view = LayoutInflater.from(main).inflate(R.layout.password_dialog, null);
		mPwdEdit = (EditText) view.findViewById(R.id.pwd_edittext);
		mSavePwd = (CheckBox) view.findViewById(R.id.save_pwd_ckbox);
		setView(view);

		// Title and message are set here so that their views exist; onPrepareDialog fills them.
		setTitle(R.string.password);
		setMessage(main.getString(R.string.hint_pwd));

		setButton(BUTTON_POSITIVE, main.getString(R.string.ok_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean save = mSavePwd.isChecked();
						// clearPwd empties the bean's password, so it runs before the typed one is set.
						if (!save)
							mMain.clearPwd(mBean);
						mBean.setMacPwd(mPwdEdit.getText().toString());
						mMain.setSaveIntoDB(save);
						// AlertDialog dismisses the prompt after this listener returns; connecting
						// after that lets a prompt shown again (empty password) stay up.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								mMain.connectToServer(mBean, false);
							}
						});
					}
				});
		setButton(BUTTON_NEGATIVE, main.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
	}

	/**
	 * args holds "macbean" (the computer) and "hintType": 3 empty password, 13 sign-in needed,
	 * 14 wrong password.
	 */
	public void onPrepareDialog(Bundle args) {
		mBean = (ServerBean) args.getSerializable("macbean");
		int hintType = args.getInt("hintType");

		setTitle(mBean.getMacName());
		setMessage(getContext().getString(
				hintType == 14 ? R.string.bad_password : R.string.hint_pwd));
		mPwdEdit.setText("");
		mPwdEdit.requestFocus();
	}
}
