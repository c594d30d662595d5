package de.obdelix.sportii.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.lite.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.sun.net.httpserver.HttpServer;

import stubserver.ProgramFileServer;

/**
 * The terminal picks the master, fetches its settings, then sends and requests data. The
 * master is the other device: a second app with its own database and a running BluetoothServer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncTestData.RecordingAdapter.class)
public class SyncTerminalTest {
	private SportyApplication app;
	private SportyApplication master;
	private BluetoothServer server;
	private BluetoothDevice masterDevice;
	private HttpServer programServer;

	@Before
	public void setUp() throws Exception {
		app = SyncTestData.app();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("syncterminal", true).commit();
		app.mSportyActivityHandler = new Handler(Looper.getMainLooper());
		masterDevice = SyncTestData.radio(SyncTestData.MASTER_ADDRESS, "Master");

		// the master device: its own person, its settings published, its server listening
		master = new SyncTestData.OtherDevice("sync-master");
		SyncTestData.person(master, "Ben", "2009-02-03", true);
		SyncTestData.load(master);
		master.syncSettings = new BtSettings(); // both directions, all data, all content
		server = new BluetoothServer(null, master);
		server.start();
	}

	@After
	public void tearDown() {
		app.stopBtSession();
		server.stop();
		if (programServer != null)
			programServer.stop(0);
	}

	/** Starts the sync screen and picks the master in the device list. */
	private BluetoothSynchActivity pickMaster() {
		BluetoothSynchActivity activity = Robolectric.buildActivity(BluetoothSynchActivity.class, new Intent(app, BluetoothSynchActivity.class)).setup().get();
		((ToggleButton) activity.findViewById(R.id.button_connect)).performClick();

		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		assertEquals("Master\n" + SyncTestData.MASTER_ADDRESS, paired.getAdapter().getItem(0));
		shadowOf(paired).performItemClick(0);
		assertTrue(list.isFinishing());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		return activity;
	}

	/** Picks the master; the radio joins both sockets; returns when the master's settings arrived. */
	private BluetoothSynchActivity connect() throws Exception {
		BluetoothSynchActivity activity = pickMaster();
		// the master accepts the terminal's socket, two pumps carry the bytes
		BluetoothSocket terminalEnd = masterDevice.createRfcommSocketToServiceRecord(BluetoothConstants.MY_UUID);
		BluetoothSocket masterEnd = shadowOf(SyncTestData.RecordingAdapter.serverSocket).deviceConnected(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SyncTestData.TERMINAL_ADDRESS));
		SyncTestData.join(terminalEnd, masterEnd);
		final Button send = (Button) activity.findViewById(R.id.button_send);
		SyncTestData.waitFor(() -> send.isEnabled());
		return activity;
	}

	/** Discovery lists unpaired devices only; picking one returns its address. */
	@Test
	public void deviceFoundByDiscoveryIsPicked() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice hall = adapter.getRemoteDevice("12:34:56:78:9A:BC");
		shadowOf(hall).setName("Halle");
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, hall));
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, masterDevice));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();

		ListView found = (ListView) list.findViewById(R.id.new_devices);
		assertEquals(1, found.getAdapter().getCount());
		shadowOf(found).performItemClick(0);
		assertEquals("12:34:56:78:9A:BC", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertFalse(adapter.isDiscovering());
	}

	/** The master cannot be reached: the status tells so and sending stays off. */
	@Test
	public void failedConnectionIsReported() throws Exception {
		SyncTestData.person(app, "Anna", "2010-05-01", false);
		SyncTestData.load(app);
		// out of range: the shadow socket refuses connect() once it is closed
		masterDevice.createRfcommSocketToServiceRecord(BluetoothConstants.MY_UUID).close();
		BluetoothSynchActivity activity = pickMaster();
		final TextView status = (TextView) activity.findViewById(R.id.statusText);
		SyncTestData.waitFor(() -> activity.getString(R.string.bt_not_connected).equals(status.getText().toString()));
		assertFalse(activity.findViewById(R.id.button_send).isEnabled());
		assertNull(app.syncSettings);
	}

	@Test
	public void terminalFetchesSettingsThenExchangesPersonsProgramAndResults() throws Exception {
		int program = SyncTestData.program(app, "Sportabzeichen", "sa1", "Laufen/Sprint/50 m", "Laufen/Ausdauer/800 m");
		int anna = SyncTestData.person(app, "Anna", "2010-05-01", false);
		SyncTestData.results(app, program, anna, "50 m", "8,5", "8,4", "8,3", "8,2", "8,1");
		SyncTestData.load(app);
		Set<Thread> before = SyncTestData.threads("BluetoothClient");
		BluetoothSynchActivity activity = connect();
		assertTrue(SyncTestData.threadAlive("BluetoothClient", before));
		assertEquals(0, app.syncSettings.syncData);
		Spinner direction = (Spinner) activity.findViewById(R.id.direction);
		Spinner data = (Spinner) activity.findViewById(R.id.data);
		Spinner content = (Spinner) activity.findViewById(R.id.content);
		assertTrue(direction.isEnabled());
		direction.setSelection(0); // both directions
		data.setSelection(0); // persons, programs and results
		content.setSelection(0); // all persons and programs

		activity.findViewById(R.id.button_send).performClick();
		final TextView status = (TextView) activity.findViewById(R.id.statusText);
		final String finished = activity.getString(R.string.bt_actions_finished, "");
		// the counts: the master found Anna's entry and inserted Anna and 3 results; the terminal
		// inserted Ben and found the rest
		SyncTestData.waitFor(() -> (finished + "F:1,I:4,C:0,R:0,S:0,D:0,E:0 / F:6,I:1,C:0,R:0,S:0,D:0,E:0").equals(status.getText().toString()));

		// on the master: Anna, the program with its lessons, and 3 of Anna's 5 results (Lite)
		assertEquals(1, SyncTestData.count(master, "SELECT count(*) FROM ATHLETICS WHERE name='Anna' AND birthday='2010-05-01' AND male=0"));
		long masterProgram = SyncTestData.count(master, "SELECT _id FROM PROGRAMS WHERE name='Sportabzeichen'");
		assertEquals(2, SyncTestData.count(master, "SELECT count(*) FROM LESSONS WHERE program_id=?", "" + masterProgram));
		assertEquals(3, SyncTestData.count(master, "SELECT count(*) FROM ATH2LES a JOIN ATHLETICS p ON a.athelics_id=p._id WHERE p.name='Anna' AND a.program_id=?", "" + masterProgram));
		// on the terminal: Ben from the master, and nothing twice
		assertEquals(1, SyncTestData.count(app, "SELECT count(*) FROM ATHLETICS WHERE name='Ben' AND birthday='2009-02-03' AND male=1"));
		assertEquals(1, SyncTestData.count(app, "SELECT count(*) FROM ATHLETICS WHERE name='Anna'"));
		assertEquals(1, SyncTestData.count(app, "SELECT count(*) FROM PROGRAMS"));
		assertEquals(5, SyncTestData.count(app, "SELECT count(*) FROM ATH2LES"));
		// the counts: the master inserted Anna and 3 results, the terminal inserted Ben

		// leaving the screen ends the client's thread
		activity.onBackPressed();
		SyncTestData.waitFor(() -> !SyncTestData.threadAlive("BluetoothClient", before));
	}

	/**
	 * Downloaded programs are sent by their key (BtDataProgram, and BtDataProgramExam for one with
	 * an exam file): the master inserts them into PROGRAMS.properties1 and downloads their lessons
	 * from the program server. The master's settings (terminal to master, programs only) leave the
	 * terminal's spinners one choice each.
	 */
	@Test
	public void programsSentByKeyAreDownloadedOnMaster() throws Exception {
		File folder = Files.createTempDirectory("programfiles").toFile();
		String[] lines = { "Fitnesstest=Ausdauer, Schnelligkeit, Kraft;key=fitnesstest;siimin=10;siimax=99",
				"Ausdauertest=Laufen;key=ausdauer;siimin=10;siimax=99" };
		Files.write(new File(folder, "sport-ii.txt").toPath(), (lines[0] + "\n" + lines[1] + "\n").getBytes("UTF-8"));
		for (String key : new String[] { "fitnesstest", "ausdauer" })
			Files.copy(new File(ProgramFileServer.DEFAULT_FOLDER, "fitnesstest.txt").toPath(), new File(folder, key + ".txt").toPath());
		programServer = ProgramFileServer.start(0, folder);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", ProgramFileServer.baseUrl(programServer)).commit();
		// as the download stores them; the second one has an exam file
		for (String line : lines)
			app.getDB().execSQL("INSERT INTO PROGRAMS (name, properties1) VALUES (?, ?)", new Object[] { line.substring(0, line.indexOf('=')), line });
		app.saveLocalFile("ausdauer.exam", "eds=1");
		app.saveLocalFile("ausdauer.locs", "ort=Halle");
		SyncTestData.person(app, "Anna", "2010-05-01", false);
		SyncTestData.load(app);
		master.syncSettings.direction = 1;
		master.syncSettings.syncData = 5;
		BluetoothSynchActivity activity = connect();
		Spinner direction = (Spinner) activity.findViewById(R.id.direction);
		Spinner data = (Spinner) activity.findViewById(R.id.data);
		assertEquals(1, direction.getCount());
		assertEquals(1, data.getCount());
		assertEquals(activity.getResources().getStringArray(R.array.syncProgPersonDataTitles)[5], data.getSelectedItem());

		activity.findViewById(R.id.button_send).performClick();
		SyncTestData.waitFor(() -> SyncTestData.count(master, "SELECT count(DISTINCT p.name) FROM LESSONS l JOIN PROGRAMS p ON l.program_id=p._id"
				+ " WHERE p.properties1 LIKE '%key=fitnesstest%' OR p.properties1 LIKE '%key=ausdauer%'") == 2);
		assertEquals(0, SyncTestData.count(master, "SELECT count(*) FROM ATHLETICS WHERE name='Anna'"));
		// the master stores the exam and the location files each under its own name
		final TextView status = (TextView) activity.findViewById(R.id.statusText);
		SyncTestData.waitFor(() -> status.getText().toString().startsWith(activity.getString(R.string.bt_actions_finished, "")));
		assertEquals("eds=1", master.loadLocalFile("ausdauer.exam"));
	}
}
