package de.obdelix.sportii.sync;

import de.obdelix.sportii.SportyApplication;

/** (Skeleton: being completed.) */
public class BluetoothServer {
	public BluetoothServer(BluetoothSynchActivity activity, SportyApplication app) {
	}

	public void start() {
	}

	public void stop() {
	}
}
