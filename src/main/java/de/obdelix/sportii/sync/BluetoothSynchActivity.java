/*
 * Drives a Bluetooth sync screen that runs either as master or as terminal, chosen by the
 * "syncterminal" preference. As master it starts a BluetoothServer and fixes the sync options from
 * three spinners. As terminal it picks a device, asks it for its settings and then sends a data
 * request. Requests go out through the application's BluetoothClient together with a reflective
 * Method naming a public receive method; the Handler built in initHandler gets MESSAGE_RECEIVED
 * carrying that Method and the reply, and invokes it on this activity. The adapter, server,
 * client, handler and negotiated BtSettings live in the application object and are shared with the
 * server and client. SYNC_MAP rows translate between spinner positions and option indices, so
 * fillContents and buildSettings must use the same row.
 */
package de.obdelix.sportii.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.obdelix.sportii.MyActivity;
import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.SportyConstants;
import de.obdelix.sportii.lite.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BluetoothSynchActivity extends MyActivity implements BluetoothConstants, SportyConstants {
	// Layout Views
	private TextView mStatus;
	/**
	 * Master-mode toggle: checking starts the server, unchecking stops it and unlocks the
	 * spinners.
	 */
	private ToggleButton mConnectButton;
	private Spinner mDirection;
	private Spinner mData;
	private Spinner mContent;
	/**
	 * Terminal-mode toggle: checking starts device selection, unchecking drops the client and the
	 * received settings.
	 */
	private ToggleButton mClientConnectButton;
	/**
	 * Enabled only once a settings reply has left non-null syncSettings in the application.
	 */
	private Button mSendButton;
	/**
	 * MAC address returned by DeviceListActivity; sendSettingsRequest and sendDataRequest need it
	 * set before they run.
	 */
	private String deviceAddress;

	// Name of the connected device
	private String mConnectedDeviceName = null;

	/**
	 * Target for the reflective receive-method calls made from inside the anonymous Handler.
	 */
	private BluetoothSynchActivity bsa;

	/**
	 * Set from the "syncterminal" preference in onCreate and again in initView; it picks the
	 * menus, the visible controls and which setup runs after Bluetooth is enabled.
	 */
	private boolean isTerminalMode = true;
	/**
	 * Created on INIT_PROGRESS; the close and update messages assume it already exists.
	 */
	protected ProgressDialog myProgressDialog;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bsa = this;

		getMyApplication().setLanguage(this);
		setContentView(R.layout.bt_main);
		setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.synchronize_title)));

		setMenu(0, null, R.drawable.menu_unselected, 0);
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("syncterminal", false))
			isTerminalMode = true;
		else
			isTerminalMode = false;

		// Terminal mode offers lessons and help; master mode adds a discoverable entry in slot 1
		// and shifts the others up.
		if (isTerminalMode) {
			setMenu(1, null, R.drawable.lessons, R.id.lessons_overview);
			setMenu(2, null, R.drawable.help, R.id.help);
			registerForContextMenu(R.menu.sync_term);
		} else {
			setMenu(2, null, R.drawable.lessons, R.id.lessons_overview);
			setMenu(1, null, android.R.drawable.ic_menu_mylocation, R.id.discoverable);
			setMenu(3, null, R.drawable.help, R.id.help);
			registerForContextMenu(R.menu.sync);
		}
		findViewById(R.id.backmain).setBackgroundDrawable(getMyApplication().getBackgroundDrawable());

		// Set up the status
		mStatus = (TextView) findViewById(R.id.statusText);
		mConnectButton = (ToggleButton) findViewById(R.id.buttonConnect);
		mClientConnectButton = (ToggleButton) findViewById(R.id.button_connect);
		mSendButton = (Button) findViewById(R.id.button_send);
		mDirection = (Spinner) findViewById(R.id.direction);
		mData = (Spinner) findViewById(R.id.data);
		mContent = (Spinner) findViewById(R.id.content);

		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					sendDataRequest();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
		mSendButton.setEnabled(false);

		mConnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Unchecking forgets the server, settings and adapter, so the next check
					// fetches the adapter again and rebuilds settings from the spinners.
					if (!mConnectButton.isChecked()) {
						if (getMyApplication().mBtServer != null) {
							getMyApplication().mBtServer.stop();
							getMyApplication().mBtServer = null;
						}
						getMyApplication().syncSettings = null;
						mDirection.setEnabled(true);
						mData.setEnabled(true);
						mContent.setEnabled(true);
						getMyApplication().mBluetoothAdapter = null;
					} else
						setupServerConnection();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});

		mClientConnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (!mClientConnectButton.isChecked()) {
						if (getMyApplication().mBtClient != null) {
							getMyApplication().mBtClient.stop();
							getMyApplication().mBtClient = null;
						}
						getMyApplication().syncSettings = null;
						// Null settings make fillContents offer every option and lock the spinners
						// until a partner replies.
						initView(getMyApplication().syncSettings);
						mSendButton.setEnabled(false);
						getMyApplication().mBluetoothAdapter = null;
					} else
						setupClientConnection();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});

		initView(getMyApplication().syncSettings);
		// Must run before setupClientConnection, because the BluetoothClient is built with the
		// application's mHandler at that moment.
		initHandler();

		if (!(hasFeature(".SYNC."))) {
			// Random index into TIP_TEXT; if it hits pro_tip_14 while input is not enabled, the
			// next tip is shown instead.
			int rand = (int) (Math.random() * TIP_TEXT.length);
			if (TIP_TEXT[rand] == R.string.pro_tip_14 && !getMyApplication().isInputEnabled())
				rand++;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Sport-ii Lite/Spec" + getString(R.string.ovv_hint) + "!");
			builder.setMessage(Html.fromHtml(getString(TIP_TEXT[rand]) + getString(R.string.pro_tip_0)));
			builder.setNeutralButton(getString(R.string.dia_ok), null);
			builder.show();
		}
	}

	public void initView(BtSettings settings) {
		boolean showBirthDate = getMyApplication().getPreferenceShowBirthday();
		String mDescription = "";
		if (getMyApplication().selectedPerson() == null)
			mDescription = mDescription + getString(R.string.no_person_selected);
		else
			mDescription = mDescription + getMyApplication().selectedPerson().getName() + (showBirthDate ? " (*" + SportyApplication.dDateOnly.format(getMyApplication().selectedPerson().getBirthday()) + ")" : "");

		mDescription = mDescription + " / ";
		if (getMyApplication().selectedProgram() == null)
			mDescription = mDescription + getString(R.string.no_program_selected);
		else
			mDescription = mDescription + getMyApplication().selectedProgram().getName();
		// The preferences hold option indices as strings, defaulting to 1, 0 and 4; a non-numeric
		// value makes Integer.valueOf throw NumberFormatException.
		int syncondirection = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("synchronizdirection", "1"));
		int synchoncontent = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("synchon_content", "0"));
		int synchoncdata = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("synchon_data", "4"));
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("syncterminal", false)) {
			isTerminalMode = true;
			mConnectButton.setVisibility(View.GONE);
			((TextView) findViewById(R.id.textView1)).setText(getString(R.string.syncclient_title) + " (" + mDescription + ")");
			// Terminal mode restricts each spinner to the options allowed by the partner's
			// setting, passing -1 when no settings are known yet.
			fillContents(mDirection, syncondirection, settings == null ? -1 : settings.direction, SYNC_DIRECTION);
			fillContents(mData, synchoncdata, settings == null ? -1 : settings.syncData, SYNC_DATA);
			fillContents(mContent, synchoncontent, settings == null ? -1 : settings.syncResults, SYNC_CONTENT);
		} else {
			isTerminalMode = false;
			mSendButton.setVisibility(View.GONE);
			mClientConnectButton.setVisibility(View.GONE);
			((TextView) findViewById(R.id.textView1)).setText(getString(R.string.syncmaster_title) + " (" + mDescription + ")");
			// Master mode keeps the layout's full lists, so the preference index is used directly
			// as the spinner position.
			mDirection.setSelection(syncondirection);
			mData.setSelection(synchoncdata);
			mContent.setSelection(synchoncontent);
		}
	}

	private void fillContents(Spinner spinner, int value, int valuePartner, int ref) {
		// ref picks the SYNC_SCOPE row holding the title and value array resources for this
		// spinner.
		int titleRef = SYNC_SCOPE[ref][0];
		int valueRef = SYNC_SCOPE[ref][1];
		String[] titles = getResources().getStringArray(titleRef);
		getResources().getStringArray(valueRef);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// the partner's setting (-1 if unknown) selects which options are offered
		int[] selectList = SYNC_MAP[ref][(valuePartner + 1)];
		// Example for direction: partner -1 or 0 uses a row {0,1,2} offering all titles; partner 1
		// uses row {1}, so only titles[1] is shown and a preferred value of 1 lands at position 0.
		// A preferred value not offered leaves position 0.
		int selected = 0;
		for (int i = 0; i < selectList.length; i++) {
			adapter.add(titles[selectList[i]]);
			if (selectList[i] == value)
				selected = i;
		}
		spinner.setAdapter(adapter);
		spinner.setSelection(selected);
		// The spinner stays locked while the partner's setting is unknown.
		if (valuePartner == -1)
			spinner.setEnabled(false);
		else
			spinner.setEnabled(true);
	}

	@Override
	public void onBackPressed() {
		if (getMyApplication().mBluetoothAdapter != null) {
			Toast.makeText(this, getString(R.string.bt_sync_stopped), Toast.LENGTH_LONG).show();
		}
		// The session is stopped before message 100 with arg1 -1 is posted to the main activity's
		// handler and the activity closes.
		getMyApplication().stopBtSession();

		Message msg = Message.obtain(getMyApplication().mSportyActivityHandler, 100, -1, 0);
		getMyApplication().mSportyActivityHandler.sendMessage(msg);
		super.onBackPressed();
	}

	/**
	 * Same teardown as onBackPressed, but it reports RESULT_OK and finishes itself on the first
	 * back press; repeats and other keys go to the default handling.
	 */
	public boolean onKeyDownXXX(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (getMyApplication().mBluetoothAdapter != null) {
				Toast.makeText(this, getString(R.string.bt_sync_stopped), Toast.LENGTH_LONG).show();
			}
			getMyApplication().stopBtSession();
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setupServerConnection() {
		// The adapter is cached in the application and shared with client setup; a null after
		// getDefaultAdapter means no Bluetooth hardware.
		if (getMyApplication().mBluetoothAdapter == null) {
			// Get local Bluetooth adapter
			getMyApplication().mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			Toast.makeText(this, getString(R.string.bt_active), Toast.LENGTH_SHORT).show();
		}
		// If the adapter is null, then Bluetooth is not supported
		if (getMyApplication().mBluetoothAdapter == null) {
			Toast.makeText(this, getString(R.string.bt_not_available), Toast.LENGTH_LONG).show();
			return;
		}

		// When Bluetooth is off, the user is asked to enable it and onActivityResult reruns this
		// setup on success.
		if (!getMyApplication().mBluetoothAdapter.isEnabled()) {
			final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the session
		} else {
			int scanmode = getMyApplication().mBluetoothAdapter.getScanMode();
			// Asks for 300 seconds of discoverability unless the adapter is already connectable
			// and discoverable, so terminals can find this device.
			if (scanmode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
				Intent myIntent1 = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				myIntent1.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
				startActivity(myIntent1);
			} else
				Toast.makeText(this, getString(R.string.bt_ready_to_be_found), Toast.LENGTH_SHORT).show();
			getMyApplication().mBtServer = new BluetoothServer(this, getMyApplication());
			getMyApplication().mBtServer.start();
			// Settings are taken from the spinners once, then the spinners are locked so the
			// stored settings keep matching what is shown.
			BtSettings settings = buildSettings();
			getMyApplication().syncSettings = settings;
			mDirection.setEnabled(false);
			mData.setEnabled(false);
			mContent.setEnabled(false);
		}
	}

	private BtSettings buildSettings() {
		BtSettings lastSettings = getMyApplication().syncSettings;
		BtSettings settings = new BtSettings();
		// Maps each spinner position back to an option index through the same SYNC_MAP row
		// fillContents used. With no earlier settings, row 0 is the identity; with an earlier
		// syncData of 3, row {3,4,5} applies and position 2 gives 5.
		settings.direction = SYNC_MAP[SYNC_DIRECTION][lastSettings == null ? 0 : lastSettings.direction + 1][mDirection.getSelectedItemPosition()];
		settings.syncData = SYNC_MAP[SYNC_DATA][lastSettings == null ? 0 : lastSettings.syncData + 1][mData.getSelectedItemPosition()];
		settings.syncResults = SYNC_MAP[SYNC_CONTENT][lastSettings == null ? 0 : lastSettings.syncResults + 1][mContent.getSelectedItemPosition()];
		return settings;
	}

	private void setupClientConnection() {
		if (getMyApplication().mBluetoothAdapter == null) {
			// Get local Bluetooth adapter
			getMyApplication().mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			Toast.makeText(this, getString(R.string.bt_active), Toast.LENGTH_SHORT).show();
		}
		// If the adapter is null, then Bluetooth is not supported
		if (getMyApplication().mBluetoothAdapter == null) {
			Toast.makeText(this, getString(R.string.bt_not_available), Toast.LENGTH_LONG).show();
			return;
		}

		// Initialize the Bluetooth client
		if (getMyApplication().mBtClient == null)
			getMyApplication().mBtClient = new BluetoothClient(this, getMyApplication().mHandler);

		if (!getMyApplication().mBluetoothAdapter.isEnabled()) {
			final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the session
		} else {
			// The chosen device comes back in onActivityResult, which then sends the settings
			// request.
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the person map built for syncing once the screen is gone.
		getMyApplication().personMapForSync = null;
	}

	/**
	 * getMethod sees only public methods with one BtData parameter; a missing name yields null
	 * instead of throwing.
	 */
	private Method getReceiverMethod(String methodName) {
		Method receiverMethod = null;
		try {
			receiverMethod = getClass().getMethod(methodName, new Class[] { BtData.class });
		} catch (NoSuchMethodException nsme) {
		}
		return receiverMethod;
	}

	public void sendSettingsRequest() {
		// Needs the adapter and a device address already set.
		BluetoothDevice device = getMyApplication().mBluetoothAdapter.getRemoteDevice(deviceAddress);
		// A single BtDataActivity with code 64 and empty text is the whole request; its reply is
		// routed to receiveSettingsRequest.
		BtDataActivity btDataActivity = new BtDataActivity(64, "");
		ArrayList<BtData> btDataList = new ArrayList<BtData>();
		btDataList.add(btDataActivity);
		if (getMyApplication().mBtClient != null)
			getMyApplication().mBtClient.sendDataTo(getReceiverMethod("receiveSettingsRequest"), btDataList, device);
	}

	/**
	 * Runs on the Handler thread; after executeRequestResult the view is rebuilt from whatever
	 * syncSettings now holds, and sending is allowed only if those settings exist.
	 */
	public void receiveSettingsRequest(BtData btData) {
		BluetoothHelper.executeRequestResult(getMyApplication().mHandler, getMyApplication(), btData, true);
		initView(getMyApplication().syncSettings);
		if (getMyApplication().syncSettings != null)
			mSendButton.setEnabled(true);
		else
			mSendButton.setEnabled(false);
	}

	public void sendDataRequest() {
		// Without the ".SYNC." feature only a warning toast appears; the request is still sent.
		if (!(hasFeature(".SYNC."))) {
			Toast.makeText(this, getString(R.string.bt_sync_max_results) + " " + getString(R.string.prgmt_info6), Toast.LENGTH_LONG).show();
		}
		BluetoothDevice device = getMyApplication().mBluetoothAdapter.getRemoteDevice(deviceAddress);
		ArrayList<BtData> btDataList = new ArrayList<BtData>();
		Property properties = new Property("");

		// Settings derived from the spinner positions against the partner's settings go in as
		// integer properties, handed to buildTree with the list that gets sent.
		BtSettings settings = buildSettings();
		properties.setIntProperty("settingDirection", settings.direction);
		properties.setIntProperty("settingData", settings.syncData);
		properties.setIntProperty("settingContent", settings.syncResults);

		getMyApplication().buildTree(properties, btDataList, true);
		if (getMyApplication().mBtClient != null)
			getMyApplication().mBtClient.sendDataTo(getReceiverMethod("receiveDataRequest"), btDataList, device);
	}

	/**
	 * Reflective target for the data reply.
	 */
	public void receiveDataRequest(BtData btData) {
		BluetoothHelper.executeRequestResult(getMyApplication().mHandler, getMyApplication(), btData, true);
	}

	/**
	 * Shows the failure in the log, the status line and a toast without stopping the session.
	 */
	private void reportReceiveFailure(Throwable t) {
		Log.e("BluetoothSynch", "receive handler failed", t);
		mStatus.setText("" + t);
		Toast.makeText(this, "" + t, Toast.LENGTH_LONG).show();
	}

	// The Handler that gets information back from the Bluetooth server and client
	public void initHandler() {
		// Stored in the application so server and client can post to it; a client built earlier
		// keeps the handler it was given.
		getMyApplication().mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_READ:
					// Read and write notices only replace the status text.
					String readMessage = "" + msg.obj;
					mStatus.setText("" + readMessage);
					break;

				case MESSAGE_WRITE:
					String writeMessage = "" + msg.obj;
					mStatus.setText("" + writeMessage);
					break;

				case MESSAGE_RECEIVED:
					// The sender packs {receiver Method, payload}. The method is invoked on this
					// activity, and any exception it raises is shown in the status and a toast.
					Object[] receiveBuf = (Object[]) msg.obj;
					// A wrong cast or a null Method here throws outside the try block below.
					Method m = (Method) receiveBuf[0];
					Object data = receiveBuf[1];
					try {
						m.invoke(bsa, data);
					} catch (IllegalArgumentException e) {
						reportReceiveFailure(e);
					} catch (IllegalAccessException e) {
						reportReceiveFailure(e);
					} catch (InvocationTargetException e) {
						// Unwraps the receive method's own exception so its message is shown
						// rather than the reflection wrapper.
						reportReceiveFailure(e.getCause() != null ? e.getCause() : e);
					}
					break;

				case MESSAGE_DEVICE_NAME:
					// save the connected device's name
					String newName = "" + msg.obj;
					// The status is rewritten only when the device name changes.
					if (!(newName.equals(mConnectedDeviceName))) {
						mConnectedDeviceName = newName;
						mStatus.setText(getString(R.string.bt_connected_with) + " " + mConnectedDeviceName);
					}
					break;

				case MESSAGE_TOAST:
					// Reads the same key as the TOAST constant.
					mStatus.setText("" + msg.getData().getString("toast"));
					Log.i("MSG", "" + msg.getData());
					break;

				case INIT_PROGRESS:
					myProgressDialog = new ProgressDialog(BluetoothSynchActivity.this);
					// Back cancels the dialog and stops the client; touches outside it are
					// ignored.
					myProgressDialog.setCancelable(true);
					myProgressDialog.setCanceledOnTouchOutside(false);
					myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (getMyApplication().mBtClient != null)
								getMyApplication().mBtClient.stop();
						}
					});
					myProgressDialog.setMessage("...");
					myProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					myProgressDialog.setProgress(0);
					// arg1 carries the total; UPDATE_PROGRESS sets the current step from arg1 and
					// UPDATE_PROGRESS_MAX changes the total.
					myProgressDialog.setMax(msg.arg1);
					myProgressDialog.show();
					break;

				case CLOSE_PROGRESS:
					// Relies on an earlier INIT_PROGRESS; otherwise myProgressDialog is null.
					myProgressDialog.dismiss();
					break;

				case UPDATE_PROGRESS:
					myProgressDialog.setMessage("" + msg.obj);
					myProgressDialog.setProgress(msg.arg1);
					break;

				case UPDATE_PROGRESS_MAX:
					myProgressDialog.setMessage("" + msg.obj);
					myProgressDialog.setMax(msg.arg1);
					break;
				}
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == RESULT_OK) {
				// Get the device MAC address
				deviceAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// A newly chosen device is first asked for its settings; the data request waits
				// for that reply to enable sending.
				sendSettingsRequest();
			}
			break;
		// A granted enable request reruns the setup for the current mode; a refusal only shows a
		// toast.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
				if (isTerminalMode)
					setupClientConnection();
				else
					setupServerConnection();
			} else {
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Inflates the mode's menu unless isTitleMenu claims this menu.
		if (!isTitleMenu(menu, v, menuInfo)) {
			MenuInflater inflater = getMenuInflater();
			if (isTerminalMode)
				inflater.inflate(R.menu.sync_term, menu);
			else
				inflater.inflate(R.menu.sync, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Delegates so context entries behave exactly like options entries.
		return onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (isTerminalMode)
			inflater.inflate(R.menu.sync_term, menu);
		else
			inflater.inflate(R.menu.sync, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemIdSelected(int id) {
		// Returns true for every id, handled or not.
		switch (id) {
		// Same 300-second discoverability request as in server setup.
		case R.id.discoverable:
			Intent myIntent1 = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			myIntent1.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(myIntent1);
			break;
		case R.id.help:
			getMyApplication().showHtmlDialog(this, getString(R.string.help_7_text));
			break;
		case R.id.lessons_overview:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lessons_overview2));
			builder.setMessage(Html.fromHtml(getMyApplication().getDbContentInfo(null)));
			builder.setNeutralButton(getString(R.string.dia_ok), null);
			builder.show();
			break;
		}
		return true;
	}
}
