/*
 * Tests the master side of Bluetooth sync. setUp stores one program, one person with one result
 * and a paired terminal. The test turns on the server from the sync screen with a data choice, and
 * checks that the screen asks for discoverability and that the server socket was opened through
 * RecordingAdapter. It also checks that syncSettings holds the spinner choices. A simulated
 * terminal then writes a serialized BtData request into the accepted socket and reads back the
 * BtSettings. Leaving the screen must stop the server's threads and close the socket.
 */
package de.obdelix.sportii.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Set;

/** The master screen starts the server and publishes the settings of its spinners. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncTestData.RecordingAdapter.class)
public class SyncMasterTest {
	private SportyApplication app;
	private BluetoothDevice terminal;

	@Before
	public void setUp() {
		app = SyncTestData.app();
		int prg = SyncTestData.program(app, "Sportabzeichen", "sa1", "Laufen/Sprint/50 m");
		int anna = SyncTestData.person(app, "Anna", "2010-05-01", false);
		SyncTestData.results(app, prg, anna, "50 m", "8,5");
		SyncTestData.load(app);
		// radio() also resets RecordingAdapter.serverSocket, so the later not-null check refers to
		// a socket opened in this test.
		terminal = SyncTestData.radio(SyncTestData.TERMINAL_ADDRESS, "Terminal");
		// the main screen's handler, which the sync screen notifies when it is left
		app.mSportyActivityHandler = new Handler(Looper.getMainLooper());
	}

	private BluetoothSynchActivity startSync() {
		return Robolectric.buildActivity(BluetoothSynchActivity.class, new Intent(app, BluetoothSynchActivity.class)).setup().get();
	}

	@Test
	public void connectStartsServerPublishesSettingsAndAnswersTerminal() throws Exception {
		// Captured before the screen starts, so threadAlive later counts only server threads this
		// test created.
		Set<Thread> accepting = SyncTestData.threads("BluetoothServerAccept");
		Set<Thread> serving = SyncTestData.threads("BluetoothServerConnection");
		BluetoothSynchActivity activity = startSync();
		Spinner data = (Spinner) activity.findViewById(R.id.data);
		assertEquals(7, data.getCount());
		data.setSelection(3); // persons and programs
		ToggleButton connect = (ToggleButton) activity.findViewById(R.id.buttonConnect);
		connect.performClick();

		// not yet visible: discoverability is asked for, the server listens anyway
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
		assertNotNull(SyncTestData.RecordingAdapter.serverSocket);
		// No direction is stored or chosen, so 1 comes from the preference default.
		assertEquals(1, app.syncSettings.direction); // preference default
		assertEquals(3, app.syncSettings.syncData);
		assertEquals(0, app.syncSettings.syncResults);
		// The data spinner is locked while the server runs.
		assertFalse(data.isEnabled());

		// a terminal connects and asks for the settings
		BluetoothSocket socket = shadowOf(SyncTestData.RecordingAdapter.serverSocket).deviceConnected(terminal);
		ObjectOutputStream out = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
		ArrayList<BtData> request = new ArrayList<BtData>();
		request.add(new BtDataActivity(64, ""));
		out.writeObject(request);
		out.flush();
		// The blocking read is bounded to 20 s by within().
		BtDataResult answer = SyncTestData.within(() -> (BtDataResult) new ObjectInputStream(shadowOf(socket).getOutputStreamSink()).readObject());
		BtSettings settings = (BtSettings) answer.getChildren().get(0);
		assertEquals(3, settings.syncData);
		assertEquals(1, settings.direction);

		final TextView status = (TextView) activity.findViewById(R.id.statusText);
		// The status starts with the finished text (formatted with an empty argument) once the
		// request has been answered.
		SyncTestData.waitFor(() -> status.getText().toString().startsWith(activity.getString(R.string.bt_actions_finished, "")));

		// leaving the screen ends the server: its threads stop and its sockets are closed
		activity.onBackPressed();
		// Waits until no accept or connection thread started by this test is still alive.
		SyncTestData.waitFor(() -> !SyncTestData.threadAlive("BluetoothServerAccept", accepting) && !SyncTestData.threadAlive("BluetoothServerConnection", serving));
		assertFalse(socket.isConnected());
		// The application's server reference is cleared once the server has stopped.
		assertNull(app.mBtServer);
	}
}
