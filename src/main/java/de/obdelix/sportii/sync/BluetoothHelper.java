package de.obdelix.sportii.sync;

import android.os.Handler;

import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.lite.R;

/**
 * Runs what the partner sent back on this side.
 */
public class BluetoothHelper implements BluetoothConstants {
	/**
	 * Runs the received result tree against this database: settings become app.syncSettings,
	 * persons, programs and results are matched or inserted. With report, the partner's counts and
	 * this side's counts go to the handler as status.
	 */
	public static void executeRequestResult(Handler handler, SportyApplication app, BtData data, boolean report) {
		BtDataResult result = new BtDataResult();
		data.execute(handler, app, new Property(""), result);
		if (report && handler != null)
			handler.obtainMessage(MESSAGE_READ, app.getString(R.string.bt_actions_finished, data.getDescription(app, true) + " / " + result.getDescription(app, false))).sendToTarget();
	}
}
