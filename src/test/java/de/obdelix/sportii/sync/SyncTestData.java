package de.obdelix.sportii.sync;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import de.obdelix.sportii.SportyApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Data and radio for the sync tests. Programs, lessons, persons and results are rows as the app
 * writes them; the other device of a sync is a second SportyApplication with its own database.
 * Robolectric's Bluetooth shadows stand in for the radio: RecordingAdapter keeps the server socket
 * the app opens, and two pumps join a terminal's socket to a master's socket.
 */
final class SyncTestData {
	static final String MASTER_ADDRESS = "00:11:22:33:44:55";
	static final String TERMINAL_ADDRESS = "66:77:88:99:AA:BB";

	private SyncTestData() {
	}

	/** Keeps the last server socket the app listens on. */
	@Implements(BluetoothAdapter.class)
	public static class RecordingAdapter extends ShadowBluetoothAdapter {
		static volatile BluetoothServerSocket serverSocket;

		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
			return serverSocket;
		}
	}

	/** The other device: same app, own database, no screen. */
	static class OtherDevice extends SportyApplication {
		OtherDevice(String dbName) {
			attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
			createDatabase(dbName);
		}
	}

	static SportyApplication app() {
		return (SportyApplication) RuntimeEnvironment.getApplication();
	}

	/** Bluetooth on, permissions granted, the partner paired; returns the partner device. */
	static BluetoothDevice radio(String partnerAddress, String partnerName) {
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		RecordingAdapter.serverSocket = null;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice partner = adapter.getRemoteDevice(partnerAddress);
		shadowOf(partner).setName(partnerName);
		shadowOf(partner).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(partner));
		return partner;
	}

	/** A maintainable program (edit=1) with lessons "group/subgroup/lesson" for all ages and both sexes. */
	static int program(SportyApplication app, String name, String key, String... lessons) {
		SQLiteDatabase db = app.getDB();
		db.execSQL("INSERT INTO PROGRAMS (name, properties1) VALUES (?, ?)", new Object[] { name, "key=" + key + ";edit=1" });
		long pid = DatabaseUtils.longForQuery(db, "SELECT max(_id) FROM PROGRAMS", null);
		for (String l : lessons) {
			String[] p = l.split("/");
			db.execSQL("INSERT INTO LESSONS (program_id, agemin, agemax, male, lessongroup, lessonsubgroup, lesson, target, targettype, properties) VALUES (?, 0, 99, 2, ?, ?, ?, '10', 0, '')",
					new Object[] { pid, p[0], p[1], p[2] });
		}
		return (int) pid;
	}

	static int person(SportyApplication app, String name, String birthday, boolean male) {
		SQLiteDatabase db = app.getDB();
		db.execSQL("INSERT INTO ATHLETICS (name, birthday, male, defaultsports, activeperson, properties) VALUES (?, date(?), ?, 0, 0, '')",
				new Object[] { name, birthday, male ? 1 : 0 });
		return (int) DatabaseUtils.longForQuery(db, "SELECT max(_id) FROM ATHLETICS", null);
	}

	/** Results of a person in one lesson (looked up by name), one a day. */
	static void results(SportyApplication app, int programId, int personId, String lesson, String... values) {
		SQLiteDatabase db = app.getDB();
		long lessonId = DatabaseUtils.longForQuery(db, "SELECT _id FROM LESSONS WHERE program_id=? AND lesson=?", new String[] { "" + programId, lesson });
		long ts = 1700000000000L;
		for (String v : values) {
			db.execSQL("INSERT INTO ATH2LES (program_id, timestamp, athelics_id, lessons_id, result, success, training) VALUES (?, ?, ?, ?, ?, 1, 0)",
					new Object[] { programId, ts, personId, lessonId, v });
			ts += 86400000L;
		}
	}

	/** Loads programs and persons and selects the first of each, as the main screen does. */
	static void load(SportyApplication app) {
		app.loadPrograms();
		app.loadPersons();
		app.selectProgram(0);
		app.selectPerson(0);
	}

	static long count(SportyApplication app, String sql, String... args) {
		return DatabaseUtils.longForQuery(app.getDB(), sql, args);
	}

	/** Copies bytes from one socket end to the other until a side closes. */
	static Thread pump(final InputStream from, final OutputStream to) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[4096];
				try {
					int n;
					while ((n = from.read(buf)) > 0) {
						to.write(buf, 0, n);
						to.flush();
					}
				} catch (IOException e) {
					// a side has closed
				}
			}
		}, "SyncTestPump");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Joins a terminal's socket to a master's socket. */
	static Thread[] join(BluetoothSocket terminal, BluetoothSocket master) {
		return new Thread[] { pump(shadowOf(terminal).getOutputStreamSink(), shadowOf(master).getInputStreamFeeder()),
				pump(shadowOf(master).getOutputStreamSink(), shadowOf(terminal).getInputStreamFeeder()) };
	}

	/** Runs the main looper until the condition holds (the radio works on its own threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Runs a blocking step (a socket read) with a time limit. */
	static <T> T within(Callable<T> step) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			return executor.submit(step).get(20, TimeUnit.SECONDS);
		} finally {
			executor.shutdownNow();
		}
	}

	/** The live threads with this name. */
	static Set<Thread> threads(String name) {
		Set<Thread> found = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (name.equals(t.getName()) && t.isAlive())
				found.add(t);
		return found;
	}

	/** True while a thread with this name, not among those given, is alive. */
	static boolean threadAlive(String name, Set<Thread> before) {
		Set<Thread> now = threads(name);
		now.removeAll(before);
		return !now.isEmpty();
	}
}
