/*
 * Lists saved and discovered remote servers and takes a chosen one through handshake, password
 * entry and connect, then opens the desktop session activity and handles what happens when it
 * returns. A tap or the context menu calls clickConnectToServer, which either runs a handshake
 * task (type 0) or goes straight to connectToServer. connectToServer either asks for a password or
 * runs a connect task (type 1), whose status goes to startDisplay, which launches DesktopActivity
 * for REQUEST_SESSION. onActivityResult then offers a reconnect or retries with authentication.
 * serverBean holds the current target and statusBean holds the connection flags; both are saved
 * across recreation. The native client is set up in onCreate and closed in onDestroy, and a
 * connectivity receiver reruns local discovery whenever a usable network appears.
 */
package com.galsario.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.ServerStatusBean;
import com.galsario.remote.dialog.InputPasswordDialog;
import com.galsario.remote.dialog.SimpleAlertDialog;
import com.galsario.remote.player.AudioRunner;
import com.galsario.remote.player.DesktopActivity;
import com.galsario.remote.preference.MoreDetail;
import com.galsario.remote.preference.RemoteMore;
import com.galsario.remote.preference.RemoteSettings;
import com.galsario.remote.provider.Remote;
import com.galsario.remote.security.Coder;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.NetworkHelper;

public class MainActivity extends Activity {
	private static final String TAG = "IRISMain";
	private static final boolean DEBUG = false;
	private final boolean bShowShareThis = true;
	private final boolean bAskForRating = true;
	private final boolean bCheckExpire = false;
	private final boolean bCheckLicense = false;
	/**
	 * Constant switch; while true, onCreate picks mRenderType and passes it to native option 0.
	 */
	private final boolean bAutoRender = true;

	/**
	 * Stays 0 unless Common.getRenderInfo() is true during onCreate, then 1; it is also sent to
	 * DesktopActivity as "renderType".
	 */
	private int mRenderType = 0;
	
	/**
	 * Starts true and changes only in MyLicenseCheckerCallback; when false, a connect result stops
	 * the native session instead of reaching startDisplay.
	 */
	private boolean bLicenseCheckSucceed = true;
	/**
	 * Gates the internet-discovery login done by the connectivity receiver.
	 */
	private boolean bAutoLogin = true;
	/**
	 * Set right after the receiver is registered, so the first usable-network event skips the
	 * extra handshake that onResume already does; any later usable-network event resets it to
	 * false.
	 */
	private boolean bRegisterWifi = false;

	private ServerListView listView;
	private ImageButton mAddButton, mRefreshButton;
	private RelativeLayout m_NOOKLayout = null;
	private Button	m_PurchaseButton = null; 
	private ProgressBar mScanBar;
	/**
	 * Mirrors the title bar state set by toggleTitleButton; localDiscoveryServer stops a running
	 * probe when it is true.
	 */
	private boolean isRefreshing;
	/**
	 * True between onResume and onStop; the receiver handshakes, and a finished session shows the
	 * reconnect dialog, only while it is true.
	 */
	private boolean bVisible = false;
	/**
	 * Reset to true each time the progress dialog is prepared and cleared when the user cancels
	 * it, so a cancelled handshake ends without the connect-failed toast.
	 */
	private boolean bconnectionTextResult = true;

	/**
	 * Built during field initialisation on the thread that creates the activity, so posted
	 * runnables run on that thread's looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The server being connected; connectToServer replaces it with a clone, and it may be null
	 * after a fresh start.
	 */
	private ServerBean serverBean;
	private ServerStatusBean statusBean = new ServerStatusBean();
	/**
	 * Created once by startDisplay and closed and cleared when a session returns in
	 * onActivityResult.
	 */
	private AudioRunner mAudio = null;
	/**
	 * Counter that clickConnectToServer pre-increments and copies into each handshake task.
	 */
	private double mHandshakeToken;
	
	/**
	 * Obtained only when internet discovery is enabled, and it can stay null, so every use checks
	 * it first.
	 */
	private XFSession mXFAccess;

	private static final int DIALOG_PROGRESS_ID = 100;

	// define context menu's id
	public static final int MENU_ITEM_CONNECT = Menu.FIRST;
	public static final int MENU_ITEM_EDIT = Menu.FIRST + 1;
	public static final int MENU_ITEM_DELETE = Menu.FIRST + 2;

	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before any other JNILib call in this class; onDestroy pairs it with
		// nativeClientClose.
		JNILib.nativeClientInit();

		final Intent intent = getIntent();
		// Without data the intent falls back to the servers content URI, which later serves as the
		// base for every query, insert, update and per-id URI here; only this launch path checks
		// the rating prompt.
		if (intent.getData() == null) {
			intent.setData(Remote.Servers.CONTENT_URI);
			doCheckRating();
		}

		// Window features must be requested before setContentView, which Android enforces.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_custom_title);

		// findView must run first because initView attaches listeners to the views it looks up.
		findView();
		initView();

		if (bAutoRender)
		{
			if ( Common.getRenderInfo() )
				mRenderType = 1;
			
			JNILib.nativeSetOption(0, mRenderType);
		}
		
		// Option 8 gets 2 on a device with more than one processor, else 1; for example, 4 cores
		// give 2.
		JNILib.nativeSetOption(8, Common.getProcessorNum() > 1 ? 2 : 1);
		
		JNILib.nativeSetOption(3, 30);
		JNILib.nativeSetOption(4, 30);
		
		JNILib.nativeSetContext(this.getBaseContext());
		
		// Display metrics are captured once, here, and kept in Common.
		DisplayMetrics dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		Common.setDisplayMetrics(dMetrics);
		
		// Keys missing from the bundle leave serverBean null and statusBean as the fresh instance
		// from its field.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("serverbean"))
				serverBean = (ServerBean) savedInstanceState
						.getSerializable("serverbean");
			if (savedInstanceState.containsKey("statusbean"))
				statusBean = (ServerStatusBean) savedInstanceState
						.getSerializable("statusbean");
		}

		// Registered here and unregistered in onDestroy, so each creation pairs with exactly one
		// unregister.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(sReceiver, filter);
		bRegisterWifi = true;

		initTrackingParam();
		
		// If getInstance returns null, no listener starts and the later login and logout calls are
		// skipped.
		if ( Common.isEnableInternetDiscovery() == true ) {
			mXFAccess = XFSession.getInstance(getApplicationContext());
			if ( mXFAccess != null ) {
				mXFAccess.startSTListener();
			}
		}	
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Marked visible before the handshake so receiver events that arrive from now on also
		// handshake.
		bVisible = true;
		doHandshake();
		
		// A session that ended while the activity was hidden or offline set this flag; preparing
		// dialog 12 clears it, so the prompt appears once.
		if (statusBean.isNeedReconnect()) {
			showDialog(12);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both beans are Serializable and are restored in onCreate.
		outState.putSerializable("serverbean", serverBean);
		outState.putSerializable("statusbean", statusBean);
	}

	@Override
	protected void onStop() {
		bVisible = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Logout and listener shutdown happen only when the activity is really finishing, not when
		// it is destroyed for recreation.
		if ( ( isFinishing() ) && ( mXFAccess != null ) && ( Common.isEnableInternetDiscovery() == true ) ) {
			mXFAccess.XFLogout();
			mXFAccess.closeSTListener();
		}
		
		// The native side is told whether this destroy is final.
		JNILib.nativeClientClose(isFinishing());
		listView.destroy();

		// The server list cache survives recreation and is cleared only on a final finish.
		if (isFinishing())
			ServerListCache.getInstance().clear();

		unregisterReceiver(sReceiver);

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_main_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		final int itemId = item.getItemId();
		switch (itemId) {
		case R.id.menu_add:
			addComputer();
			break;
		case R.id.menu_more:
			startActivity(new Intent(this, RemoteMore.class));
			break;
		case R.id.menu_contact:
			contactUsByMail();
			break;

		case R.id.menu_settings:
			// The dvmtest flag is stored on the application object and also passed to the settings
			// screen as "bHasDvmtest".
			boolean bHasDvmtest = hasDvmtest();
			
			((RemoteApp)getApplicationContext()).setDvmtest(bHasDvmtest);

			i = new Intent(this, RemoteSettings.class);
			Bundle b = new Bundle();
			b.putBoolean("bHasDvmtest", bHasDvmtest);
			i.putExtras(b);
			startActivity(i);
			break;
		case R.id.menu_share_this:
			if (bShowShareThis)
				shareThis();
			break;
		default:
			break;
		}

		// Returns true for every item, including ids not matched above.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		ServerBean cmb;
		// A failed cast or lookup, or a null item, leaves the menu empty.
		try {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			cmb = (ServerBean) listView.getAdapter().getItem(info.position);
			
			if (cmb == null)
				return;
		} catch (Exception e) {
			Log.e(TAG, "MainActivity::onCreateContextMenu " + e.toString());
			return;
		}

		menu.setHeaderTitle(cmb.getMacName());
		menu.add(0, MENU_ITEM_CONNECT, 0, R.string.contextmenu_connect);
		menu.add(0, MENU_ITEM_EDIT, 1, R.string.contextmenu_edit);
		// Delete is offered only for ids above -1; startDisplay inserts a provider row only for
		// beans with a negative id, so such entries have no row to delete.
		if (cmb.getId() > -1) {
			menu.add(0, MENU_ITEM_DELETE, 2, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = null;

		try {
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "MainActivity::onContextItemSelected " + e.toString());
			return false;
		}

		// Position comes from the adapter menu info captured when the menu opened.
		final ServerBean macBean = (ServerBean) listView.getAdapter().getItem(info.position);

		switch (item.getItemId()) {
		case MENU_ITEM_CONNECT:
			// Menu connects check the server version, the same as list taps in initView.
			statusBean.setNeedChkVersion(true);
			clickConnectToServer(macBean);
			return true;
		case MENU_ITEM_EDIT:
			editServer(macBean);
			return true;
		case MENU_ITEM_DELETE:
			new AlertDialog.Builder(this)
					.setMessage(R.string.confirm_delete)
					.setTitle(R.string.delete)
					.setPositiveButton(R.string.ok_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The provider row is deleted first, then the matching list
									// entry.
									long id = macBean.getId();

									Uri uri = ContentUris.withAppendedId(
											getIntent().getData(),
											macBean.getId());
									getContentResolver().delete(uri, null, null);
									listView.deleteFromDBList(id);
								}
							})
					.setNegativeButton(R.string.cancel_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Android builds each id's dialog once and reuses it, so per-showing setup belongs in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dgItem = null;
		switch (id) {

		// Id 3 is the password dialog; its bundle is applied in onPrepareDialog.
		case 3:
			dgItem = new InputPasswordDialog(this);
			break;
		case DIALOG_PROGRESS_ID:
			// Assigned to the static field that dismissProgressDialog closes.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.connecting));
			mProgressDialog.setIndeterminate(true);
			// Cancelling clears bconnectionTextResult and stops the native session, so a pending
			// handshake ends without the failure toast.
			mProgressDialog.setButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					bconnectionTextResult = false;
					JNILib.nativeSessionStop(true);
				}
			});
			dgItem = mProgressDialog;
			break;
		// Id 12 is the connection-lost prompt and cannot be cancelled; reconnecting sets
		// needDelay, so the connect task waits 4 seconds, and passes needAuth false.
		case 12:
            		dgItem = new AlertDialog.Builder(this)
				.setTitle(Common.isFreeMode() ? R.string.app_name_free : R.string.app_name)
				.setMessage(R.string.connection_lost)
				.setCancelable(false)
				.setPositiveButton(R.string.connection_lost_positive, 
						new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (serverBean != null) {
            								statusBean.setNeedDelay(true);
            								connectToServer(serverBean, false);
            							}
							}
						})
				.setNegativeButton(R.string.connection_lost_negative,
					new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
            	
            	break;
		// Id 15 is shown for status -98; OK retries with the version check turned off for that one
		// attempt.
		case 15:
			String linkUrl=String.format(getResources().getString(R.string.prompt_streamer_need_upgrade_content), "http://www.vendor.example/streamer/download");
			dgItem = new AlertDialog.Builder(this)
				.setTitle(R.string.prompt_streamer_need_upgrade_title)
				.setMessage(linkUrl)  
				.setCancelable(false)
				.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (serverBean != null) {
								statusBean.setNeedDelay(true);
								statusBean.setNeedChkVersion(false);
								clickConnectToServer(serverBean);
								
							}
						}
					})
				.setNegativeButton(R.string.cancel_button,
					new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();

			break;
		default:
			// Every other id, such as 9, 10, REQUEST_DISCONNECT and REQUEST_DISCONNECT_ALL, goes
			// to SimpleAlertDialog.
			dgItem = new SimpleAlertDialog(this, this, id);
			break;
		}
		return dgItem;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dgItem, Bundle args) {
		super.onPrepareDialog(id, dgItem, args);

		switch (id) {
		case 3:
			InputPasswordDialog pwDialog = (InputPasswordDialog) dgItem;

			// The bundle carries "macbean" and "hintType" and is reapplied each time the dialog
			// opens.
			pwDialog.onPrepareDialog(args);
			break;
		case DIALOG_PROGRESS_ID:
			// Each showing starts with the failure toast allowed again.
			bconnectionTextResult = true;
			ProgressBar pb = (ProgressBar)dgItem.findViewById(android.R.id.progress);
			pb.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
			break;
		case 12:
			// Clearing the flag here keeps onResume from showing the prompt a second time.
			statusBean.setNeedReconnect(false);
			break;
		}
	}

	/**
	 * Static, so it holds the dialog most recently built by any instance.
	 */
	private static ProgressDialog mProgressDialog;

	private void findView() {
		listView = (ServerListView) findViewById(R.id.list_view);
		mAddButton = (ImageButton) findViewById(R.id.b_add);
		mScanBar = (ProgressBar) findViewById(R.id.title_scan);
		mRefreshButton = (ImageButton) findViewById(R.id.b_refresh);

		TextView tt = (TextView) findViewById(R.id.title_text);
		tt.setText(Common.isFreeMode() ? R.string.app_title_free
				: R.string.app_title);
		// Release key code 2 replaces the free or paid title set just above.
		if (Common.getReleaseKeyCode() == 2)
			tt.setText(R.string.app_title_amazon);

		m_NOOKLayout = (RelativeLayout) findViewById(R.id.nook_layout_area); 
		// Only release key code 9 assigns m_PurchaseButton, shows the purchase area and pads the
		// list bottom by 138 pixels.
		if ( Common.getReleaseKeyCode() == 9)
		{
		    m_PurchaseButton = (Button) findViewById(R.id.purchase_btn);
		    m_NOOKLayout.setVisibility(View.VISIBLE);
		    listView.setPadding(0, 0, 0, 138);
		}
	}

	private void initTrackingParam() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		String secureID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String appName = this.getPackageName();
		String appVer = "";
		String editonName = String.valueOf(2);

		try {
			PackageManager pacMan = this.getPackageManager();
			PackageInfo pacInfo = pacMan.getPackageInfo(appName, 0);
			// Version falls back to an empty string if the package lookup fails.
			appVer = pacInfo.versionName;
		} catch (NameNotFoundException e) {
			appVer = "";
		}

		String bsString = "0000000000000000";

		String userID = "";
		String trackingNum = "";
		String xfUserName = "";

		if (xfUserName.length() != 0) {
			userID = prefs.getString("SP_KEY_XF_EMAIL", "");
		}

		// Eight strings are passed to the native side in this fixed order.
		String[] result = { secureID, appName, appVer, editonName, bsString,
				userID, xfUserName, trackingNum };

		JNILib.nativeInitTrackingParam(result);
	}

	// called when user have add Server through menu
	public void addComputer() {
		// The editor runs inside this package, and its result comes back as REQUEST_EDIT_SERVER
		// with action "new".
		Intent i = new Intent(Intent.ACTION_INSERT, getIntent().getData());

		i.setPackage(getPackageName());
		startActivityForResult(i, REQUEST_EDIT_SERVER);
	}

	public void clearPwd(ServerBean macBean) {
		// The bean is changed only when a provider row with its id exists; then the password is
		// blanked in both the provider and the list.
		Cursor cursor = managedQuery(getIntent().getData(),
				Remote.Servers.PROJECTION, "_id=?", new String[] { String
						.valueOf(macBean.getId()) }, "addr DESC");
		if (cursor.getCount() > 0) {
			Uri uri = ContentUris
					.withAppendedId(getIntent().getData(), macBean.getId());
			macBean.setMacPwd("");
			getContentResolver().update(uri, macBean.getCV(), null, null);
			listView.updateToDBList(macBean);
		}
	}

	public void editServer(ServerBean macBean) {
		// Edits target the row URI and also carry the bean under "macbean"; the result returns
		// through REQUEST_EDIT_SERVER.
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), macBean.getId());
		Intent i = new Intent(Intent.ACTION_EDIT, uri);
		i.setPackage(getPackageName());
		Bundle b = new Bundle();
		b.putSerializable("macbean", macBean);
		i.putExtras(b);
		startActivityForResult(i, REQUEST_EDIT_SERVER);
	}

	protected BroadcastReceiver sReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only CONNECTIVITY_ACTION is acted on; any other action is ignored.
			String action = intent.getAction();

			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (NetworkHelper.isNetworkAvailable(context)) {
					// only auto-refresh server list when the new
					// network is usable.
					if (!bRegisterWifi) {
						if (bVisible)
							doHandshake();
					}

					// Local discovery reruns on every usable-network event, including the first
					// one after registration.
					localDiscoveryServer();

					if (bAutoLogin) {
						if (Common.isEnableInternetDiscovery() == true && mXFAccess != null ) {
							mXFAccess.XFLogin();
						}
					}

					bRegisterWifi = false;
				} else {
					// With no usable network the title bar shows the refresh button again and the
					// list items are darkened.
					toggleTitleButton(false);
					noNetwork();
				}
			} 
		}
	};

	private void noNetwork() {
		// Posted through mHandler so the darkening runs on its looper thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listView.darkenItem();
			}
		});
	}

	public void doHandshake() {
		// Does nothing while no network is available.
		if (NetworkHelper.isNetworkAvailable(MainActivity.this))
			listView.doHandshake();
	}

	public void localDiscoveryServer() {

		if (NetworkHelper.isNetworkAvailable(MainActivity.this)) {
			// A probe still running is stopped before the list is reset for a new scan.
			if (isRefreshing) {
				JNILib.nativeStopProbeServer();
			}

			toggleTitleButton(true);
			// After resetting the list, a type-10 task probes the network; its onPostExecute hides
			// the scan bar.
			listView.reconServerList();
			(new MainAsyncTask()).execute(10);
		} else
			toggleTitleButton(false);
	}

	private void clickConnectToServer(ServerBean macBean) {
		if (macBean != null) {
			serverBean = macBean;
			showDialog(DIALOG_PROGRESS_ID);
			// A server that is offline or whose work type is not 2 is handshaken first; for
			// example, an online server with work type 2 skips straight to connectToServer.
			if (!serverBean.getMacOnline()
					|| (serverBean.getMacWorkType() != 2)) {
				MainAsyncTask task = new MainAsyncTask();
				task.handshakeToken = ++mHandshakeToken;
				task.execute(0);
			} else {
				connectToServer(serverBean, false);
			}
		}
	}

	public void connectToServer(ServerBean macBean, boolean needAuth) {
		// Offline, nothing happens and any progress dialog stays open.
		if (NetworkHelper.isNetworkAvailable(MainActivity.this)) {
			// A clone, so later edits to the list entry do not change the bean in use.
			serverBean = (ServerBean) macBean.clone();
			boolean isAlreadySaved = statusBean.isAlreadySaved();
			// Authentication is asked for only when needAuth is set and startDisplay has not yet
			// saved this server (hint 13).
			if (needAuth && !isAlreadySaved) {
				Bundle b = new Bundle();
				b.putSerializable("macbean", serverBean);
				b.putInt("hintType", 13);
				dismissProgressDialog();
				showDialog(3, b);
			} else {
				// An empty stored password also opens the password dialog (hint 3) and marks the
				// server as not saved.
				if (TextUtils.isEmpty(macBean.getMacPwd())) {
					statusBean.setAlreadySaved(false);
					Bundle b = new Bundle();
					b.putSerializable("macbean", serverBean);
					b.putInt("hintType", 3);
					dismissProgressDialog();
					showDialog(3, b);
				} else {
					// With a password present, a type-1 connect task runs behind the progress
					// dialog.
					showDialog(DIALOG_PROGRESS_ID);
					(new MainAsyncTask()).execute(1);
				}
			}
		}
	}

	private void dismissProgressDialog() {
		// Any exception is swallowed, including the one thrown when no progress dialog has been
		// built yet.
		try {
			mProgressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	private void doCheckRating() {
		if (bAskForRating) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);

			// Prompts only if "ASK_RATING" is unset or true and at least 5 sessions have returned;
			// TIMES goes back to 0 once dialog 10 is shown.
			if (sp.getBoolean("ASK_RATING", true)
					&& sp.getInt("TIMES", 0) >= 5) {
				showDialog(10);
				sp.edit().putInt("TIMES", 0).commit();
			}
		}
	}

	private void initView() {
		listView.setListViewListener(new ServerListView.ListViewListener() {

			@Override
			public void doHandshakeBeforeConnect(ServerBean macBean) {
				// List taps check the server version before connecting.
				statusBean.setNeedChkVersion(true);
				clickConnectToServer(macBean);
			}
		});
		listView.setOnCreateContextMenuListener(this);

		mAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addComputer();
			}
		});
		mRefreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh handshakes known servers and also reruns local discovery.
				doHandshake();
				localDiscoveryServer();
			}
		});
		
		findViewById( R.id.help_layout_area ).setOnClickListener( 
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showHelpPage();
					}
					
				});
		// Guarded by the same key code that makes findView assign m_PurchaseButton.
		if ( Common.getReleaseKeyCode() == 9 )
		{
		    m_PurchaseButton.setOnClickListener(
			    new View.OnClickListener() {

				    @Override
				    public void onClick( View v )
				    {
	                                    Intent intent = new Intent();
					    intent.setAction("com.bn.sdk.shop.details");
					    intent.putExtra("product_details_ean", Common.NOOK_EAN_KEY); 

					    // If no activity accepts the intent, the failure is ignored.
					    try
					    {
					            startActivity( intent );
					    }
					    catch(Exception e)
					    {
					    }
				    }
		    });
		}
	}

	private void showHelpPage() {
		Intent i = new Intent(this, MoreDetail.class);
		Bundle b = new Bundle();
		b.putString("data", "help");
		i.putExtras(b);
		startActivity(i);
	}
	
	/**
	 * Hide or show the refresh button and toggle the scan animation in the title bar.
	 * 
	 * @param isRefreshing
	 *            Enable the animation in the title bar or not.
	 */
	private void toggleTitleButton(boolean isRefreshing) {
		this.isRefreshing = isRefreshing;

		if (this.isRefreshing) {
			mRefreshButton.setVisibility(View.GONE);
			mScanBar.setVisibility(View.VISIBLE);
		} else {
			mRefreshButton.setVisibility(View.VISIBLE);
			mScanBar.setVisibility(View.GONE);
		}
	}

	public void doCheckLicense() {
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * REQUEST_DISCONNECT, REQUEST_QUIT and REQUEST_DISCONNECT_ALL are compared against resultCode,
	 * not requestCode, and two of them are also used as dialog ids.
	 */
	private static final int REQUEST_EDIT_SERVER = 102;
	private static final int REQUEST_DISCONNECT = 202;

	private static final int REQUEST_SESSION = 100;
	private static final int REQUEST_QUIT = 203;

	private static final int REQUEST_DISCONNECT_ALL = 204;

	/**
	 * REQUEST_SESSION is the request code used to start DesktopActivity. Every return from a
	 * session counts toward the rating prompt, stops the session and closes the audio.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SESSION:
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			int cnts = prefs.getInt("TIMES", 0);
			prefs.edit().putInt("TIMES", cnts + 1).commit();

			// The native session stops and audio closes on every return, before the result code is
			// examined.
			JNILib.nativeSessionStop(true);
			if ( mAudio != null ) {
				mAudio.close();
				mAudio = null;
			}
			dismissProgressDialog();

			// A normal return offers to reconnect right away when online and visible; otherwise
			// onResume shows the prompt later.
			if (resultCode == Activity.RESULT_OK) {
				if (NetworkHelper.isNetworkAvailable(MainActivity.this)
						&& bVisible) {
					showDialog(12);
				} else {
					statusBean.setNeedReconnect(true);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancelled session reconnects after a delay with needAuth true, so an unsaved
				// server asks for its password.
				if (serverBean != null) {
					statusBean.setNeedDelay(true);
					connectToServer(serverBean, true);
				}
			} else if (resultCode == REQUEST_DISCONNECT) {
				showDialog(REQUEST_DISCONNECT);
			} else if (resultCode == REQUEST_QUIT) {
			} else if (resultCode == REQUEST_DISCONNECT_ALL) {
				showDialog(REQUEST_DISCONNECT_ALL);
			}

			break;
		case REQUEST_EDIT_SERVER:
			// Only results carrying "ret" true change anything; the row id is read back from the
			// URI the editor returned.
			if (data != null) {
				Bundle extras = data.getExtras();
				boolean ret = extras.getBoolean("ret");

				if (ret) {
					String action = extras.getString("action");
					ServerBean macInfoBean = (ServerBean) extras
							.getSerializable("macbean");

					try {
						Cursor cursor = managedQuery(data.getData(),
								Remote.Servers.PROJECTION, null,
								null, null);
						if (cursor.moveToFirst()) {
							ServerBean macDBBean = new ServerBean(cursor);
							if ("new".equals(action)) {
								macInfoBean.setId(macDBBean.getId());
								// New entries with save type 0 start marked offline.
								if (macInfoBean.getMacSaveType() == 0) {
									macInfoBean.setMacOnline(false);
								}

								listView.addToDBList(macInfoBean);
							} else if ("update".equals(action)) {

								macInfoBean.setId(macDBBean.getId());
								listView.updateToDBList(macInfoBean);
							} else if ("delete".equals(action)) {
								Uri uri = ContentUris.withAppendedId(
										getIntent().getData(),
										macDBBean.getId());
								getContentResolver().delete(uri, null, null);
								listView.deleteFromDBList(macDBBean.getId());
							}
						}
					} catch (Exception e) {
						Log.e(TAG,
								"MainActivity::onActivityResult REQUEST_EDIT_SERVER:"
										+ e.toString());
					}
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Callbacks that arrive after the activity starts finishing are ignored.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		@Override
		public void dontAllow() {
			if (!isFinishing()) {
				bLicenseCheckSucceed = false;
				Intent i2 = new Intent("LICENSE_ERROR");
				sendBroadcast(i2);

				// Denial broadcasts "LICENSE_ERROR", shows dialog 9 and makes later connect
				// results stop the session.
				showDialog(9);
			}
		}

		@Override
		public void applicationError(
				com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode errorCode) {
			if (!isFinishing()) {
				Log.e(TAG, "LicenseCheckerCallback::applicationError "
						+ errorCode.toString());
				// An application error is handled as a denial.
				dontAllow();
			}
		}

		@Override
		public void allow() {
			if (!isFinishing()) {
				bLicenseCheckSucceed = true;
				doCheckRating();
			}
		}
	}

	/**
	 * status is the connect task's result: 0 opens the session, 1 asks for the password again, -98
	 * offers the upgrade dialog, -1 is silent, and other values show toasts.
	 */
	public void startDisplay(int status, ServerBean macBean) {
		switch (status) {
		case 0:
			// Writes to the provider only if saveIntoDB was set.
			if (statusBean.isSaveIntoDB()) {
				// Save type -1 is replaced by the work type before saving.
				if (-1 == macBean.getMacSaveType())
					macBean.setMacSaveType(macBean.getMacWorkType());
				try {
					Cursor cursor = managedQuery(getIntent().getData(),
							Remote.Servers.PROJECTION, "_id=?",
							new String[] { String.valueOf(macBean.getId()) },
							"addr DESC");

					// A new row is inserted only when the id is negative and no row matches; its
					// id is the second path segment of the returned URI, for example 7 from a path
					// ending in /7.
					if ((macBean.getId() < 0) && (cursor.getCount() == 0)) {
						Uri uri = getContentResolver().insert(
								getIntent().getData(), macBean.getCV());
						long id = Long.parseLong(uri.getPathSegments().get(1));
						macBean.setId(id);

						listView.addToDBList(macBean);
					} else {
						Uri uri = ContentUris.withAppendedId(
								getIntent().getData(), macBean.getId());
						getContentResolver().update(uri, macBean.getCV(), null,
								null);

						listView.updateToDBList(macBean);
					}

					// Marking the server saved lets a later needAuth reconnect skip the password
					// dialog.
					statusBean.setAlreadySaved(true);
				} catch (Exception e) {
					Log.e(TAG,
							"MainActivity::startDisplay ACK_AUTH_ACCEPT:"
									+ e.toString());
				}
			}

			Bundle b = new Bundle();
			b.putString("server_name", macBean.getMacName());
			b.putInt("renderType", mRenderType);

			Intent i = new Intent(MainActivity.this, DesktopActivity.class);
			i.putExtras(b);
			
			// Audio starts once and keeps running until onActivityResult closes it.
			if ( mAudio == null )
			{
				mAudio = new AudioRunner();
				mAudio.start();
			}
			
			// The session result comes back to onActivityResult as REQUEST_SESSION.
			startActivityForResult(i, REQUEST_SESSION);

			break;
		case 1:
			Bundle b1 = new Bundle();
			b1.putSerializable("macbean", serverBean);
			b1.putInt("hintType", 14);
			showDialog(3, b1);
			break;
		case 3:
			Toast.makeText(MainActivity.this,
					getString(R.string.connect_failed), Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(MainActivity.this,
					getString(R.string.server_busy), Toast.LENGTH_SHORT).show();
			break;
		case -99:
			Toast.makeText(MainActivity.this,
					getString(R.string.verify_failed), Toast.LENGTH_SHORT).show();
			break;
		case -98:
			showDialog(15);
			break;
		case -1:
			break;
		default:
			Toast.makeText(MainActivity.this,
					getString(R.string.connect_failed), Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Sets the flag startDisplay checks before writing the bean to the provider.
	 */
	public void setSaveIntoDB(boolean b) {
		statusBean.setSaveIntoDB(b);
	}

	public boolean hasDvmtest() {
		// Returns false when called before findView has set up the list.
		if (listView == null)
			return false;
		return listView.hasDvmtest();
	}

	private void shareThis() {
		String sharePrefixLink = Common.getShareThisPrefixLink(getApplicationContext());
		String shareContent = String.format(
				getString(R.string.share_this_content),
				"Galsario Remote Desktop",
				sharePrefixLink);
		// When Common.isNOOK() is true, a fixed English text replaces the localized share text.
		if (Common.isNOOK()) {
			shareContent = String.format("Hey, I'm using " + "%1$s. It brings your PC and Mac Desktop to your NOOK Color/Tablet! Check it out at: " + "%2$s", "Galsario Remote Desktop", sharePrefixLink);
		}
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.share_this_subject, "Galsario Remote Desktop")));
		share.putExtra(Intent.EXTRA_TEXT, shareContent);
		
		startActivity(Intent.createChooser(share, getString(R.string.share_this_chooser_title)));
	}

	private void contactUsByMail() {
		String email_address = "support@vendor.example";
		String subject = "Galsario Remote Desktop";
		String bodyStr = "";
		
		bodyStr += getString(R.string.contact_mail_default_body) + "\n\n";     // header line
		String clientDeviceVersionStr = Build.MANUFACTURER + " " + Build.MODEL + "/" + Build.VERSION.RELEASE;
		bodyStr += String.format(getString(R.string.contact_mail_default_body_client_device), clientDeviceVersionStr) + "\n";
		// This placeholder stays if the package lookup below fails.
		String clientVersionStr = "*e.g. Galsario Remote Desktop HD v1.9.8.2*";
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo info;
			info = packageManager.getPackageInfo(
				getPackageName(), 0);
			
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), 0);
			String appName = getPackageManager().getApplicationLabel(appInfo)
					.toString();
			String addMsg = "";
			// Free mode adds "F" after the version, for example "1.2" becomes "1.2F".
			if (Common.isFreeMode()) {
				addMsg = "F";
			}
			clientVersionStr = String.format("%1$s v%2$s r%3$s", appName, info.versionName + addMsg, info.versionCode);
			subject = appName;
			
		} catch (NameNotFoundException e) {
		}
		bodyStr += String.format(getString(R.string.contact_mail_default_body_client_version), clientVersionStr) + "\n";
		bodyStr += getString(R.string.contact_mail_default_body_streamer_os) + "\n";
		bodyStr += String.format(getString(R.string.contact_mail_default_body_streamer_version), "v2.0.0.3") + "\n";
		bodyStr += "\n";
		bodyStr += getString(R.string.contact_mail_default_body_description) + "\n";

		// Tries a mailto intent first; if starting it throws, it falls back to a send chooser with
		// the address in EXTRA_EMAIL.
		try {
			Intent intent = new Intent(
					android.content.Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto: " + email_address));
			intent.putExtra("subject", subject);
			intent.putExtra("body", bodyStr);
			startActivity(intent);
		} catch (Exception ex) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/octet-stream");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { email_address });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, bodyStr);
			startActivity(Intent.createChooser(intent,
					getString(R.string.send_log_text)));
		}
	}

	/**
	 * One task class serves three jobs chosen by the first argument: 0 is a handshake, 1 is a
	 * connect and 10 is a network probe. doInBackground stores the type so onPostExecute can
	 * branch on it.
	 */
	class MainAsyncTask extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Set only by type 0; null means no server answered.
		 */
		private ServerBean[] handshakeSucceedArray;
		/**
		 * Stays 0 for the connect and probe tasks, which never read it.
		 */
		private double handshakeToken;
		private int type;

		@Override
		protected Integer doInBackground(Integer... msg) {
			type = msg[0];

			switch (type) {
			case 0:
				// Each handshake task took a new token from mHandshakeToken when the tap made it.
				// onPostExecute acts only if the token is still the latest, so results from an
				// earlier tap are dropped. For example, with two taps the tokens are 1.0 and 2.0,
				// and when the first task finishes it sees 1.0 != 2.0 and does nothing.
				serverBean.updateMacIP();

				ServerBean[] serverArray = new ServerBean[1];
				serverArray[0] = (ServerBean) serverBean.clone();
				if ((serverArray[0].getMacIP() != null)
						&& !serverArray[0].getMacIP().equals("0.0.0.0")) {
					handshakeSucceedArray = JNILib.nativeHandshakeServer(
							serverArray, 4);
				}

				break;
			case 1:
				// Works on a clone so UI-thread changes to serverBean do not affect the connect.
				ServerBean currentConn = (ServerBean) serverBean.clone();
				byte[] sha1Bytes = null;
				try {
					// On failure sha1Bytes stays null and is still passed to the native connect.
					sha1Bytes = Coder.encryptSHA(currentConn.getMacPwd().getBytes());
				} catch (Exception e) {
					Log.e(TAG, "MainAsyncTask::doInBackground " + e.toString());
				}

				currentConn.calculateWidthAndHeight();

				// needDelay is used up by a single connect, which first waits 4000 ms.
				if (statusBean.isNeedDelay()) {
					statusBean.setNeedDelay(false);
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
					}
				}

				String cur_resolution = currentConn.getMacResolution();
				// The resolution string "client_native" is passed to the native connect as a
				// boolean.
				boolean bisNativeres = cur_resolution.equals("client_native");
				Integer status = JNILib.nativeConnectToServer(currentConn,
						sha1Bytes, bisNativeres);
				ServerInfoBean serverInfoBean;
				// Server info and the version check run only after a successful connect (status
				// 0).
				if (status.intValue() == 0){
					serverInfoBean=new ServerInfoBean();
					JNILib.nativeGetServerInfo(serverInfoBean);
					if (statusBean.isNeedChkVersion()) {
						// In release mode, a type-3 server at or below the threshold is rejected
						// with -98, and two exact versions are rejected in any mode; a rejection
						// stops the native session before the upgrade dialog appears.
						if (Common.isReleaseMode()) {
							if (serverInfoBean.getType() == 3) {
								if (serverInfoBean.getVersion() <= 17235972) {
									status = -98;
								}
							}
						}
						if ((serverInfoBean.getVersion() == 33554436)
								|| (serverInfoBean.getVersion() == 33554438)) {
							status = -98;
						}
						if (status.intValue() == -98) {
							JNILib.nativeSessionStop(true);
						}
					}
				}
				// Turning the version check off lasts one attempt; it is back on for the next
				// connect.
				if (!statusBean.isNeedChkVersion()) {
					statusBean.setNeedChkVersion(true);
				}
				return status;
			case 10:
				// An address of 0 skips the probe.
				int ip = NetworkHelper
						.getLocalIpAddressFromWifi(MainActivity.this.getApplicationContext());

				if (ip != 0) {
					
					JNILib.nativeProbeServer(ip, 8);
				}

				break;
			default:
				break;
			}
			// The handshake and probe tasks return null; only the connect task returns a status.
			return null;
		}

		@Override
		protected void onPostExecute(Integer status) {
			super.onPostExecute(status);
			switch (type) {
			case 0:
				if (handshakeToken == mHandshakeToken) {
					if ((handshakeSucceedArray != null)
							&& (handshakeSucceedArray.length > 0)) {
						// A server that answers is marked online and goes on to connectToServer,
						// which may still ask for a password.
						serverBean.setMacOnline(true);
						connectToServer(serverBean, false);
					} else {
						serverBean.setMacOnline(false);
						dismissProgressDialog();
						if(bconnectionTextResult)
							Toast.makeText(MainActivity.this,
								getString(R.string.connect_failed), Toast.LENGTH_SHORT).show();
					}

					// The list repaints after either outcome of the latest handshake.
					listView.repaintListView();
				}

				break;
			case 1:
				dismissProgressDialog();
				// The connect status reaches startDisplay only while the license flag is true.
				if (bLicenseCheckSucceed) {
					startDisplay(status, serverBean);
				} else {
					JNILib.nativeSessionStop(true);
					Toast.makeText(MainActivity.this,
							getString(R.string.unlicensed_dialog_title), Toast.LENGTH_SHORT).show();
				}
				break;
			case 10:
				// The scan has finished, so the title bar shows the refresh button again; internet
				// discovery then starts its own lookup thread.
				toggleTitleButton(false);
				if(Common.isEnableInternetDiscovery() == true)
					listView.startGetJingleInfoThread();
				
				break;
				
			}
		}
	}
}
