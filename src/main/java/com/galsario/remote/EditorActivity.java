/*
 * Lets the user add or edit a remote server entry (name, address, password, port and display
 * resolution), writes it through the content provider and reports the outcome to the calling
 * activity. onCreate builds a fixed resolution list and default values, then reads the intent
 * action: insert starts blank, while edit takes a serialized ServerBean and shows manual, LAN or
 * WAN fields according to its save type. In insert state, onStart asks the provider for a new row
 * URI, and onStop deletes that row unless saveSettings has updated it. Done, revert and delete
 * finish with setResult code 102 and a "ret" flag, and onCreate sets a false "ret" result in
 * advance for any other way out. Text watchers on the name and address fields turn the done button
 * and menu item on or off as the text changes.
 */
package com.galsario.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.preference.MoreDetail;
import com.galsario.remote.provider.Remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditorActivity extends Activity
{
	/*********************************************

	 Local Definitions

	 *********************************************/
	private static final String TAG = "IRISView";
	/**
	 * The & with true leaves the value equal to BuildConfig.DEBUG, which is false.
	 */
	private static final boolean DEBUG = BuildConfig.DEBUG & true;

	/**
	 * mState holds one of these two values, or stays null when the intent action is neither insert
	 * nor edit.
	 */
	private static final String STATE_EDIT = "update";
	private static final String STATE_INSERT = "new";

	/**
	 * Passed to showDialog by the wake-on-LAN button and matched in onCreateDialog.
	 */
	private static final int DIALOG_PROGRESS_ID = 100;

	/*******************************************

	 Local Variables

	 *******************************************/
	private Uri mUri;
	/**
	 * Intent action read in onCreate; only ACTION_INSERT and ACTION_EDIT change the page.
	 */
	private String action;
	/**
	 * Decides whether onStart creates a provider row, whether onStop deletes it, and which of the
	 * help and delete menu items is hidden.
	 */
	private String mState;
	/**
	 * Null until onCreateOptionsMenu runs, which is why setMenuDoneEnable checks it.
	 */
	private MenuItem mDone;
	/**
	 * Set only by saveSettings; onStop reads it to decide whether to delete the provisional row of
	 * an insert.
	 */
	private boolean isSaved = false;
	private ImageButton mHelpButton;
	private LinearLayout mToggleButton;
	private LinearLayout mAdvancedLayout;
	private ImageView mToggleIcon;
	private TextView mPageTitle;
	private TextView tvPortInfo;
	private TextView tvTitleIp;
	private LinearLayout mPortLiner;

	/*******************************************

	 Components Variables

	 *******************************************/
	private EditText etName;
	private EditText etIp;
	private EditText etPwd;
	private EditText etPort;
	private Spinner spResolution;
	/**
	 * Holds defaults only during the first part of onCreate, then is cleared and reassigned from
	 * the edit intent, and finally rebuilt by saveSettings.
	 */
	private ServerBean mb;
	/**
	 * Static list rebuilt on every onCreate; spinner positions match its indexes, and the
	 * "ItemIndex" key is the value stored in the bean.
	 */
	private static List<Map<String, String>> sMenuResolutionArrayList;

	private Button btRevert;
	private Button btDone;

	/**
	 * The bean received with an edit intent; saveSettings reuses it when the address field still
	 * matches its address, then clears it.
	 */
	private ServerBean unsave_mb = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the address and name are saved; in edit mode the section methods called later in
		// onCreate overwrite both with the bean's values.
		super.onSaveInstanceState(outState);
		outState.putString("ip", etIp.getText().toString());
		outState.putString("name", etName.getText().toString());
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// A custom title feature has to be requested before setContentView, and setFeatureInt can
		// only be called after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.server_editor);
		//call for the custom title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.editpage_custom_title); 
		
		// A default bean with port 6783 and resolution key "1024_768", so with no edit data the
		// spinner starts at index 2.
		mb = new ServerBean();
		mb.setMacResolution("1024_768");
		mb.setMacPort(6783);
		
		sMenuResolutionArrayList = new ArrayList<Map<String, String> >();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ItemIndex", "800_600");
		map.put("ItemText", getString(R.string.resolution_800_600));
		sMenuResolutionArrayList.add(map);
		
		map = new HashMap<String, String>();
		map.put("ItemIndex", "1024_600");
		map.put("ItemText", getString(R.string.resolution_1024_600));
		sMenuResolutionArrayList.add(map);
		
		map = new HashMap<String, String>();
		map.put("ItemIndex", "1024_768");
		map.put("ItemText", getString(R.string.resolution_1024_768));
		sMenuResolutionArrayList.add(map);
		
		map = new HashMap<String, String>();
		map.put("ItemIndex", "1280_720");
		map.put("ItemText", getString(R.string.resolution_1280_720));
		sMenuResolutionArrayList.add(map);
		
		map = new HashMap<String, String>();
		map.put("ItemIndex", "1280_800");
		map.put("ItemText", getString(R.string.resolution_1280_800));
		sMenuResolutionArrayList.add(map);
		
		map = new HashMap<String, String>();
		map.put("ItemIndex", "server_native");
		map.put("ItemText", getString(R.string.resolution_server_native));
		sMenuResolutionArrayList.add(map);
		
		mHelpButton = (ImageButton) findViewById(R.id.helpbtn);
		mPageTitle = (TextView) findViewById(R.id.sub_title);
		etName = (EditText) findViewById(R.id.et_name);
		tvTitleIp = (TextView) findViewById(R.id.title_ip);
		etIp = (EditText) findViewById(R.id.et_ip);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		etPort = (EditText) findViewById(R.id.et_port);
		spResolution = (Spinner)findViewById(R.id.spinner_resolution);
		tvPortInfo = (TextView) findViewById(R.id.tv_port_info);
		mPortLiner = (LinearLayout) findViewById(R.id.liner_port);

		btDone = (Button) findViewById(R.id.donebtn);
		btRevert = (Button) findViewById(R.id.revertbtn);
		mToggleButton = (LinearLayout) findViewById(R.id.toggle_button);
		mAdvancedLayout = (LinearLayout) findViewById(R.id.advanced_layout);
		mToggleIcon = (ImageView) findViewById(R.id.toggle_icon);
		
		mPageTitle.setText(R.string.title_update);

		mHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpPage();
			}
		});

		mToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAdvancedLayout.isShown()) {
					mAdvancedLayout.setVisibility(View.GONE);
					mToggleIcon.setBackgroundResource(R.drawable.expander_ic_minimized);
				} else {
					mAdvancedLayout.setVisibility(View.VISIBLE);
					mToggleIcon.setBackgroundResource(R.drawable.expander_ic_maximized);
				}
			}
		});

		etPwd.setTypeface(Typeface.SANS_SERIF);

		// Listeners are attached before any setText, so the port hint and done state already react
		// to the values filled in below.
		initListener();

		if (icicle != null) {
			if (icicle.containsKey("ip")) {
				etIp.setText(icicle.getString("ip"));
			}

			if (icicle.containsKey("name")) {
				etName.setText(icicle.getString("name"));
			}
		}

		//apply data to spinner
		String[] sarray = new String[sMenuResolutionArrayList.size()];
		for(int i = 0;i< sMenuResolutionArrayList.size();i++)
		{
			sarray[i]= sMenuResolutionArrayList.get(i).get("ItemText");
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sarray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spResolution.setAdapter(adapter);
		
		if(mb != null)
		{
			//set Default Port
			etPort.setText(mb.getMacPortString());
			//set Default Resolution
			for(int i = 0;i<sMenuResolutionArrayList.size();i++)
			{
				Map<String,String> resolutionMap = sMenuResolutionArrayList.get(i);
				if(mb.getMacResolution().equals(resolutionMap.get("ItemIndex")))
					spResolution.setSelection(i);
			}
		}
		else
		{
			//set Default Port
			etPort.setText(String.valueOf(6783));
			//set Default Resolution
			spResolution.setSelection(0);
		}
		// Clearing the default bean leaves mb null unless the edit intent supplies one.
		mb = null;
		
		final Intent intent = getIntent();
		action = intent.getAction();

		final Bundle extras = intent.getExtras();
		
		if (Intent.ACTION_INSERT.equals(action))
		{
			mState = STATE_INSERT;
			mPageTitle.setText(R.string.title_add);
		}
		else if (Intent.ACTION_EDIT.equals(action))
		{
			mHelpButton.setVisibility(View.INVISIBLE);
			boolean wol_enabled = false;
			// An edit intent must carry a ServerBean under "macbean"; its save type is 0 manual, 1
			// LAN, 2 WAN or -1 not yet saved.
			mb = (ServerBean)extras.getSerializable("macbean");
			unsave_mb = mb;

			if(0 == mb.getMacSaveType())//manual
			{
				mState = STATE_EDIT;
				mUri = getIntent().getData();
				etPwd.setText(mb.getMacPwd());
				showManualSection(mb);

				wol_enabled = true;
			}
			else if(1 == mb.getMacSaveType())//lan
			{
				mState = STATE_EDIT;
				mUri = getIntent().getData();

				showLanSection(mb);
				wol_enabled = true;
			}
			else if(2 == mb.getMacSaveType())//wan
			{
				mState = STATE_EDIT;
				mUri = getIntent().getData();

				showWanSection(mb);
			}
			else if(-1 == mb.getMacSaveType())//No save
			{
				// An unsaved bean is treated as an insert, yet no provider row is created for it
				// here because mUri is never set from the intent.
				mState = STATE_INSERT;

				if(1 == mb.getMacWorkType())//lan
				{
					showLanSection(mb);
				}
				else if(2 == mb.getMacWorkType())//wan
				{
					showWanSection(mb);
				}
			}
			// The wake-on-LAN button appears only for manual or LAN entries whose device type is
			// 0.
			if(wol_enabled && (mb.getMacNetDevType() == 0)) {
				Button btn_wol = (Button) findViewById(R.id.btn_wake_on_lan);
				btn_wol.setVisibility(View.VISIBLE);
			}
		}
		// On an insert with no restored state both fields are empty, so done starts disabled.
		setMenuDoneEnable(etName.getText().length() > 0 && etIp.getText().length() > 0 ? true : false);
		// default revert
		Intent intentTemp = new Intent();
		Bundle bundleRet = new Bundle();
		bundleRet.putBoolean("ret", false);
		intentTemp.putExtras(bundleRet);
		// A default result, so leaving with the back key reports ret=false to the caller.
		setResult(102, intentTemp);
	}

	private void initListener()
	{
		etPort.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable arg0) 
			{
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
				// Empty or non-numeric text cannot be parsed, so the hint falls back to 6783.
				int currentPort = 6783;//Default Port
				try {
					currentPort = Integer.parseInt(s.toString());
				} catch (Exception e) {}

				// The two extra ports follow the typed one; for 6783 the hint shows 6784 and 6785.
				int conPort = currentPort + 1;
				int etFPort = currentPort + 2;
				String strShowInfo = String.format(getResources().getString(R.string.port_info), conPort, etFPort);

				tvPortInfo.setText(strShowInfo);
			}



		});
		InputFilter[] filters = new InputFilter[1];
		// Names are cut off at 64 characters as they are typed.
		filters[0] = new InputFilter.LengthFilter(64);
		etName.setFilters(filters);
		etName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				setMenuDoneEnable(editable.length() > 0 && etIp.getText().length() > 0 ? true : false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		etIp.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				setMenuDoneEnable(etName.getText().length() > 0 && editable.length() > 0 ? true : false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		Button btn_wol = (Button) findViewById(R.id.btn_wake_on_lan);
		btn_wol.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_PROGRESS_ID);
				// Reads mb, which is the bean from the edit intent because the button is shown
				// only on that path.
				JNILib.nativeWakeOnLAN(mb.getMacAddr(), mb.getMacHWAddr(), mb.getMacPort());
			}
		});

		btDone.setOnClickListener(onClickEvent);
		btRevert.setOnClickListener(onClickEvent);
	}

	private void revert()
	{
		// default revert
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("ret", false);
		intent.putExtras(bundle);
		setResult(102, intent);
		finish();
	}

	/**
	 * Picks the bean to store, copies the form fields into it, updates the row at mUri and returns
	 * the bean with the result.
	 */
	private void saveSettings() {
		if (etName.length() >= 0 || etIp.length() >= 0) {
			if(unsave_mb != null)
			{
				// The same address keeps the incoming bean, with its id and other fields. An
				// unsaved one (-1) takes its work type as its save type, so an unsaved WAN bean
				// with work type 2 is stored with save type 2.
				if (etIp.getText().toString().equals(unsave_mb.getMacAddr())) {
					mb = unsave_mb;
					if (-1 == mb.getMacSaveType()) {
						mb.setMacSaveType(mb.getMacWorkType());
					}
				} else {
					// A changed address produces a new bean that keeps only the save type of the
					// old one.
					mb = new ServerBean();
					mb.setMacIP(etIp.getText().toString());
					mb.setMacAddr(etIp.getText().toString());
					mb.setMacSaveType(unsave_mb.getMacSaveType());
				}
			}
			else 
			{
				//MacBean
				mb = new ServerBean();
				mb.setMacIP(etIp.getText().toString());
				mb.setMacAddr(etIp.getText().toString());
				// A brand-new entry typed by hand is stored as save type 0, the manual kind.
				mb.setMacSaveType(0);
			}
			mb.setMacName(etName.getText().toString());
			mb.setMacPwd(etPwd.getText().toString());
			mb.setMacPortString(etPort.getText().toString());
			// Maps the spinner position back to its key, for example position 3 becomes
			// "1280_720".
			mb.setMacResolution(sMenuResolutionArrayList.get(spResolution.getSelectedItemPosition()).get("ItemIndex"));
			unsave_mb = null;

			//SqlDatabase
			isSaved = 0 < getContentResolver().update(mUri, mb.getCV(), null, null);

			Intent intent = new Intent();
			intent.setData(mUri);
			Bundle bundle = new Bundle();
			bundle.putString("action", mState);
			bundle.putBoolean("ret", isSaved);
			bundle.putSerializable("macbean", mb);
			intent.putExtras(bundle);

			setResult(102, intent);
			finish();
		}
	}

	private OnClickListener onClickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.donebtn://done;
					saveSettings();
					break;
				case R.id.revertbtn://revert;
					revert();
					break;
			}
		}
	};

	/**
	 * Both done controls are updated together, and either may be absent: the menu item before the
	 * menu is built, the button before onCreate has found it.
	 */
	private void setMenuDoneEnable(boolean enable) {
		if (mDone != null) {
			mDone.setEnabled(enable);
		}

		if (btDone != null) {
			btDone.setEnabled(enable);
		}
	}

	private void showHelpPage() {
		Intent intent = new Intent(this, MoreDetail.class);
		Bundle bundle = new Bundle();
		bundle.putString("data", "help");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Fills the form for a LAN entry and hides the port and address fields. The address is still
	 * copied into etIp so that saveSettings finds it unchanged.
	 */
	private void showLanSection(ServerBean serverBean) {
		etName.setText(serverBean.getMacName());
		if (serverBean.getMacPwd() == null) {
			etPwd.setText("");
		} else {
			etPwd.setText(serverBean.getMacPwd());
		}
		//set Default Port
		etPort.setText(serverBean.getMacPortString());
		etPort.setVisibility(View.GONE);
		mPortLiner.setVisibility(View.GONE);
		tvPortInfo.setVisibility(View.GONE);
		//set Default Resolution
		for (int index = 0; index < sMenuResolutionArrayList.size(); index++) {
			Map<String, String> map = sMenuResolutionArrayList.get(index);
			if (map.get("ItemIndex").equals(serverBean.getMacResolution())) {
				spResolution.setSelection(index);
				break;
			}
		}

		etName.setEnabled(true);
		etName.setClickable(true);
		etName.setFocusable(true);

		tvTitleIp.setVisibility(View.GONE);
		etIp.setText(serverBean.getMacAddr());
		etIp.setVisibility(View.GONE);
	}

	/**
	 * Fills the form for a manually entered server, with the address and port fields visible and a
	 * null address shown as empty.
	 */
	private void showManualSection(ServerBean serverBean) {
		etName.setText(serverBean.getMacName());
		if (serverBean.getMacPwd() == null) {
			etPwd.setText("");
		} else {
			etPwd.setText(serverBean.getMacPwd());
		}
		//set Default Port
		etPort.setText(serverBean.getMacPortString());
		mPortLiner.setVisibility(View.VISIBLE);
		tvPortInfo.setVisibility(View.VISIBLE);
		//set Default Resolution
		for (int index = 0; index < sMenuResolutionArrayList.size(); index++) {
			Map<String, String> map = sMenuResolutionArrayList.get(index);
			if (map.get("ItemIndex").equals(serverBean.getMacResolution())) {
				spResolution.setSelection(index);
				break;
			}
		}

		etName.setEnabled(true);
		etName.setClickable(true);
		etName.setFocusable(true);

		tvTitleIp.setVisibility(View.VISIBLE);
		if (serverBean.getMacAddr() != null) {
			etIp.setText(serverBean.getMacAddr());
		} else {
			etIp.setText("");
		}

		etIp.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the form for a WAN entry, hiding the address and port fields, and enables done even
	 * though the address field is hidden.
	 */
	private void showWanSection(ServerBean serverBean) {
		etName.setText(serverBean.getMacName());

		if (serverBean.getMacPwd() == null) {
			etPwd.setText("");
		} else {
			etPwd.setText(serverBean.getMacPwd());
		}
		//set Default Port
		etPort.setText(serverBean.getMacPortString());
		etPort.setVisibility(View.GONE);
		mPortLiner.setVisibility(View.GONE);
		tvPortInfo.setVisibility(View.GONE);

		//set Resolution
		for(int index = 0; index < sMenuResolutionArrayList.size(); index++)
		{
			Map<String,String> map = sMenuResolutionArrayList.get(index);
			if(map.get("ItemIndex").equals(serverBean.getMacResolution()))
			{
				spResolution.setSelection(index);
				break;
			}
		}

		etName.setEnabled(true);
		etName.setClickable(true);
		etName.setFocusable(true);

		tvTitleIp.setVisibility(View.GONE);
		// WAN rows carry this same placeholder address (ServerListView.getServerFromWan), so
		// saving keeps the bean in saveSettings.
		etIp.setText("0.0.0.0");
		etIp.setVisibility(View.GONE);

		setMenuDoneEnable(true);
	}

	/*
	 *
	 * create menus and show them
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_editor_menu, menu);
		mDone = menu.findItem(R.id.menu_done);
		// Repeats the enable check because mDone did not exist when the text watchers last ran.
		setMenuDoneEnable(etName.getText().length() > 0 && etIp.getText().length() > 0 ? true : false);

		// Insert pages hide delete, and every other page, including one with no known action,
		// hides help.
		if (STATE_INSERT.equals(mState)) {
			menu.findItem(R.id.menu_delete).setVisible(false);
		} else {
			menu.findItem(R.id.menu_help).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_done://done;
				saveSettings();
				break;
			case R.id.menu_revert://revert;
				revert();
				break;
			case R.id.menu_help:
				showHelpPage();
				break;
			case R.id.menu_delete:
				// Delete is offered only for a bean that carries a row id (not -1).
				if (mb != null && mb.getId() != -1) {
					new AlertDialog.Builder(EditorActivity.this).setMessage(R.string.confirm_delete)
							.setTitle(R.string.delete).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int arg1) {
									// On confirmation the provider is not changed here; the URI,
									// the bean and action "delete" are handed back with ret=true.
									Intent intent = new Intent();
									intent.setData(mUri);
									Bundle bundle = new Bundle();
									bundle.putBoolean("ret", true);
									bundle.putString("action", "delete");
									bundle.putSerializable("macbean", mb);
									intent.putExtras(bundle);
									setResult(102, intent);
									finish();
								}

							}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

								}

							}).show();
				}
				break;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
			case DIALOG_PROGRESS_ID:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.wake_on_lan));
				progressDialog.setIndeterminate(true);
				// Cannot be cancelled by the user; it closes itself 3000 ms after it appears,
				// whatever the wake call did.
				progressDialog.setCancelable(false);
				progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						// showDialog reuses the dialog built for this id, so the listener is set
						// once but the timer starts on every show.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								progressDialog.dismiss();
							}
						}, 3000);
					}
				});
				return progressDialog;
			default:
				return null;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		//--------------------------new url------------------------
		if (STATE_INSERT.equals(mState)) {
			// An insert first gets an empty provider row, so that saveSettings can update it
			// through mUri like an edit.
			mUri = getContentResolver().insert(Remote.Servers.CONTENT_URI, null);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removes the provisional row when the activity stops before a successful save.
		if (STATE_INSERT.equals(mState) && !isSaved) {
			getContentResolver().delete(mUri, null, null);
		}
	}
}
