package de.obdelix.sportii.sync;

import android.app.Activity;

/** (Skeleton: being completed.) */
public class DeviceListActivity extends Activity {
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
}
