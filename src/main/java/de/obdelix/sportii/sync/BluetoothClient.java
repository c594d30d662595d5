package de.obdelix.sportii.sync;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import java.lang.reflect.Method;
import java.util.ArrayList;

/** (Skeleton: being completed.) */
public class BluetoothClient {
	public BluetoothClient(BluetoothSynchActivity activity, Handler handler) {
	}

	public void sendDataTo(Method receiver, ArrayList<BtData> list, BluetoothDevice device) {
	}

	public void stop() {
	}
}
