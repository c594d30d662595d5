package de.obdelix.sportii.sync;

import android.os.Handler;
import de.obdelix.sportii.SportyApplication;

/** (Skeleton: being completed.) */
public class BluetoothHelper {
	public static void executeRequestResult(Handler handler, SportyApplication app, BtData data, boolean b) {
	}
}
