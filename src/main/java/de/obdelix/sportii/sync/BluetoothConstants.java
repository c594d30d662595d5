package de.obdelix.sportii.sync;

import de.obdelix.sportii.lite.R;

import java.util.UUID;

public interface BluetoothConstants {
	// Message types sent to the sync Handler
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_RECEIVED = 7;

	// Key names received by the sync Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE = 1;
	public static final int REQUEST_ENABLE_BT = 2;

	// Unique UUID for this application
	public static final UUID MY_UUID = UUID.fromString("b9fa0c3d-2c79-4b41-b9c1-b408201ff30f"); // the same UUID for Server and Client

	// Member fields
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote device

	// Progressbar
	public static final int INIT_PROGRESS = 8;
	public static final int CLOSE_PROGRESS = 9;
	public static final int UPDATE_PROGRESS = 10;
	public static final int UPDATE_PROGRESS_MAX = 11;

	/**
	 * These scope indices select rows of both SYNC_SCOPE and SYNC_MAP, so their order must match
	 * both tables.
	 */
	public static final int SYNC_DIRECTION = 0;
	public static final int SYNC_DATA = 1;
	public static final int SYNC_CONTENT = 2;

	// synchronize scope
	public static final int[][] SYNC_SCOPE = {
		{ R.array.syncDirectionTitles, R.array.syncDirectionValues }, //
		{ R.array.syncProgPersonDataTitles, R.array.syncProgPersonDataValues }, //
		{ R.array.syncContentTitles, R.array.syncContentValues } //
	};

	/**
	 * Indexed as SYNC_MAP[scope][partnerSetting + 1]. Each row lists the title indices offered
	 * when the partner chose that setting. Row 0 (partner unknown, -1) and row 1 both offer every
	 * option. Example: data scope with partner 2 gives row 3, offering {2, 5, 6}.
	 */
	public static final int[][][] SYNC_MAP = {
		{ { 0, 1, 2 }, { 0, 1, 2 }, { 1 }, { 2 } }, //
		{ { 0, 1, 2, 3, 4, 5, 6 }, { 0, 1, 2, 3, 4, 5, 6 }, { 1, 4, 6 }, { 2, 5, 6 }, { 3, 4, 5 }, { 4 }, { 5 }, { 6 } }, //
		{ { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 1, 3 }, { 2, 3 }, { 3 } } //
	};
}
