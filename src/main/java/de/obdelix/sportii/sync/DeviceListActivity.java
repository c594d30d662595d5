/*
 * Lets the user pick a Bluetooth device from two lists and hands the chosen address back through
 * the activity result. The first list holds the bonded devices and is filled once in onCreate; the
 * second holds devices reported by discovery. onCreate sets a cancelled result, wires both lists
 * to one click listener and registers mReceiver before any scan can start. doDiscovery, reached
 * from the scan button or the menu, starts a scan whose ACTION_FOUND and ACTION_DISCOVERY_FINISHED
 * broadcasts fill the second list and reset the title. A click on a valid entry cancels discovery,
 * sets RESULT_OK with the address and finishes, and onDestroy cancels discovery and unregisters
 * the receiver.
 */
package de.obdelix.sportii.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.obdelix.sportii.ReceiverRegistration;
import de.obdelix.sportii.lite.R;

import java.util.Set;

/**
 * Lists the paired devices and those found by discovery. Picking one returns its address in
 * EXTRA_DEVICE_ADDRESS to the activity that started this one for a result.
 */
public class DeviceListActivity extends Activity {
	/**
	 * Key of the result extra; the starting activity must read the address with this same key.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	/**
	 * Both adapters hold rows in the form built by entry(), or a single placeholder text when
	 * there is nothing to list.
	 */
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt_device_list);
		setTitle(R.string.bt_select_device);
		// Leaving with Back returns no device.
		setResult(Activity.RESULT_CANCELED);

		// The button hides itself after one scan; later scans are still possible from the options
		// menu.
		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDiscovery();
				v.setVisibility(View.GONE);
			}
		});

		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bt_device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bt_device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// On API level 33 and above the receiver is registered as not exported through
		// ReceiverRegistration; lower levels use the plain registerReceiver overload.
		if (Build.VERSION.SDK_INT >= 33)
			ReceiverRegistration.register(this, mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// A null or empty bonded set leaves the paired title hidden and shows a placeholder row,
		// which the click listener rejects because it holds no address.
		if (pairedDevices != null && pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices)
				mPairedDevicesArrayAdapter.add(entry(device));
		} else
			mPairedDevicesArrayAdapter.add(getString(R.string.bt_none_paired));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery belongs to the adapter, not to this activity, so a scan still running is
		// cancelled here; the receiver registered in onCreate is unregistered here to pair the
		// calls.
		if (mBtAdapter != null)
			mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bt_option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.scan:
			doDiscovery();
			return true;
		case R.id.discoverable:
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			// The discoverable duration is given in seconds.
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
			return true;
		}
		// Other items return false so the default menu handling applies.
		return false;
	}

	private static String entry(BluetoothDevice device) {
		// Row text is the name, a newline, then the address; the click listener reads the address
		// after the last newline, so the address must stay last.
		return device.getName() + "\n" + device.getAddress();
	}

	private void doDiscovery() {
		// The title stays on the scanning text until ACTION_DISCOVERY_FINISHED sets it back.
		setTitle(R.string.bt_scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A running scan is cancelled first so startDiscovery begins a fresh one.
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The address is the last line of the entry; the "none" entries carry none.
			String info = (String) parent.getItemAtPosition(position);
			// Example: for "Box\n00:11:22:33:44:55" lastIndexOf gives 3, so the substring starts
			// at 4 and yields the address; a placeholder without a newline gives -1 + 1 = 0, the
			// whole text, which checkBluetoothAddress rejects.
			String address = info.substring(info.lastIndexOf('\n') + 1);
			if (!BluetoothAdapter.checkBluetoothAddress(address))
				return;
			// Discovery is stopped before finishing so the scan does not keep running once a
			// device was chosen.
			mBtAdapter.cancelDiscovery();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ACTION_FOUND can arrive more than once for the same device; the getPosition check
			// skips a row whose exact text is already listed.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// paired devices are listed already
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED && mNewDevicesArrayAdapter.getPosition(entry(device)) < 0)
					mNewDevicesArrayAdapter.add(entry(device));
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.bt_select_device);
				// The placeholder appears only when the scan found no device at all.
				if (mNewDevicesArrayAdapter.getCount() == 0)
					mNewDevicesArrayAdapter.add(getString(R.string.bt_none_found));
			}
		}
	};
}
