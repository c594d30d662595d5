package de.obdelix.sportii.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.lite.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;

/**
 * Master side of the sync. It listens for terminals on RFCOMM with MY_UUID. Each terminal sends
 * lists of BtData over a Java object stream; every list is run against this database and the
 * BtDataResult tree goes back as the answer. Status and progress go to app.mHandler.
 */
public class BluetoothServer implements BluetoothConstants {
	private static final String NAME = "SportiiSync";

	private SportyApplication mApp;
	private BluetoothAdapter mAdapter;
	private BluetoothServerSocket mServerSocket;
	private AcceptThread mAcceptThread;
	private ArrayList<ConnectedThread> mConnections = new ArrayList<ConnectedThread>();

	/**
	 * The master's screen gets its reports through app.mHandler, which it set in initHandler.
	 */
	public BluetoothServer(BluetoothSynchActivity activity, SportyApplication app) {
		mApp = app;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Opens the server socket and starts listening. A failure is reported as a toast message.
	 */
	public synchronized void start() {
		stop();
		try {
			mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
		} catch (IOException e) {
			toast(mApp.getString(R.string.bt_not_connected));
			return;
		}
		mAcceptThread = new AcceptThread(mServerSocket);
		mAcceptThread.start();
	}

	/**
	 * Closes the server socket and every open connection and ends their threads.
	 */
	public synchronized void stop() {
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
			}
			mServerSocket = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.interrupt();
			mAcceptThread = null;
		}
		for (ConnectedThread c : new ArrayList<ConnectedThread>(mConnections))
			c.cancel();
		mConnections.clear();
	}

	private synchronized void connected(BluetoothSocket socket) {
		ConnectedThread c = new ConnectedThread(socket);
		mConnections.add(c);
		c.start();
	}

	private synchronized void disconnected(ConnectedThread c) {
		mConnections.remove(c);
	}

	private void send(int what, int arg1, Object obj) {
		Handler handler = mApp.mHandler;
		if (handler != null)
			handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
	}

	private void toast(String text) {
		Handler handler = mApp.mHandler;
		if (handler != null) {
			Message msg = handler.obtainMessage(MESSAGE_TOAST);
			Bundle bundle = new Bundle();
			bundle.putString(TOAST, text);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	private static boolean isAllowedClass(String name) {
		String n = name;
		boolean array = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array && n.length() == 1)
			return true;
		if (array && n.startsWith("L") && n.endsWith(";"))
			n = n.substring(1, n.length() - 1);
		return n.startsWith("de.obdelix.sportii.") || n.startsWith("java.lang.")
				|| n.startsWith("java.util.") || n.startsWith("java.math.");
	}

	/** Reads objects from the other device, admitting only the classes isAllowedClass names; both ends use it. */
	static ObjectInputStream filteredInput(InputStream stream) throws IOException {
		return new ObjectInputStream(stream) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isAllowedClass(desc.getName()))
					throw new InvalidClassException(desc.getName(), "class not allowed");
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Runs a received list against this database. Requests that the terminal's RECEIVE_INFO put
	 * into the result (16/8/128) are answered at once: they are taken out of the result and run
	 * here, so the result carries this side's persons, programs and results instead.
	 */
	private BtDataResult execute(ArrayList<BtData> list) throws InterruptedException {
		BtDataResult result = new BtDataResult();
		Property property = new Property("");
		send(INIT_PROGRESS, list.size(), null);
		try {
			for (int i = 0; i < list.size(); i++) {
				BtData data = list.get(i);
				send(UPDATE_PROGRESS, i, data.getDescription(mApp, false));
				data.execute(mApp.mHandler, mApp, property, result);
				Thread.sleep(mApp.getBtSleepTime());
			}
			ArrayList<BtData> requests = result.collectBtDataActivities();
			if (!requests.isEmpty()) {
				result.getChildren().removeAll(requests);
				send(UPDATE_PROGRESS_MAX, list.size() + requests.size(), mApp.getString(R.string.sync_info_6));
				Property requestProperty = new Property("");
				for (int i = 0; i < requests.size(); i++) {
					BtData request = requests.get(i);
					send(UPDATE_PROGRESS, list.size() + i, request.getDescription(mApp, false));
					request.execute(mApp.mHandler, mApp, requestProperty, result);
					Thread.sleep(mApp.getBtSleepTime());
				}
			}
		} catch (RuntimeException e) {
			result.error++;
			result.addMessage("ERROR " + e);
		} finally {
			send(CLOSE_PROGRESS, 0, null);
		}
		send(MESSAGE_READ, 0, mApp.getString(R.string.bt_actions_finished, result.getDescription(mApp, false)));
		return result;
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mmServerSocket;

		AcceptThread(BluetoothServerSocket serverSocket) {
			mmServerSocket = serverSocket;
		}

		@Override
		public void run() {
			setName("BluetoothServerAccept");
			while (!isInterrupted()) {
				BluetoothSocket socket;
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					// closed by stop()
					break;
				}
				if (socket != null)
					connected(socket);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private BluetoothSocket mmSocket;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		void cancel() {
			interrupt();
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			setName("BluetoothServerConnection");
			send(MESSAGE_DEVICE_NAME, 0, mmSocket.getRemoteDevice().getName());
			try {
				ObjectOutputStream out = new ObjectOutputStream(mmSocket.getOutputStream());
				out.flush();
				ObjectInputStream in = filteredInput(mmSocket.getInputStream());
				while (!isInterrupted()) {
					ArrayList<BtData> list = (ArrayList<BtData>) in.readObject();
					BtDataResult result = execute(list);
					out.reset();
					out.writeObject(result);
					out.flush();
				}
			} catch (ClassNotFoundException e) {
				toast(mApp.getString(R.string.bt_error_convert1));
			} catch (ClassCastException e) {
				toast(mApp.getString(R.string.bt_error_convert1));
			} catch (ObjectStreamException e) {
				toast(mApp.getString(R.string.bt_error_convert1));
			} catch (IOException e) {
				// the terminal has left or stop() closed the socket
			} catch (InterruptedException e) {
				// stop()
			} finally {
				try {
					mmSocket.close();
				} catch (IOException e) {
				}
				disconnected(this);
			}
		}
	}
}
