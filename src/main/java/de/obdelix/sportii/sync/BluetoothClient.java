package de.obdelix.sportii.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.lite.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Terminal side of the sync. It connects to the master on RFCOMM with MY_UUID and keeps the
 * connection for later requests. Each request list is prepared with executeQueue, sent over a
 * Java object stream, and the answer goes to the receiver method through MESSAGE_RECEIVED, so
 * the receiver runs on the UI thread.
 */
public class BluetoothClient implements BluetoothConstants {
	private SportyApplication mApp;
	private Handler mHandler;
	private LinkedBlockingQueue<Object[]> mQueue = new LinkedBlockingQueue<Object[]>();
	private volatile ClientThread mThread;
	private BluetoothSocket mSocket;
	private BluetoothDevice mDevice;
	private ObjectOutputStream mOut;
	private ObjectInputStream mIn;
	private int mState = STATE_NONE;

	public BluetoothClient(BluetoothSynchActivity activity, Handler handler) {
		mApp = activity.getMyApplication();
		mHandler = handler;
	}

	/**
	 * Queues the list for the device. The requests are sent one after the other by one thread.
	 */
	public synchronized void sendDataTo(Method receiver, ArrayList<BtData> list, BluetoothDevice device) {
		mQueue.add(new Object[] { receiver, list, device });
		if (mThread == null) {
			mThread = new ClientThread();
			mThread.start();
		}
	}

	/**
	 * Drops the queued requests, closes the connection and ends the thread.
	 */
	public synchronized void stop() {
		mQueue.clear();
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
		disconnect();
	}

	private synchronized void disconnect() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
		mSocket = null;
		mDevice = null;
		mOut = null;
		mIn = null;
		mState = STATE_NONE;
	}

	private void connect(BluetoothDevice device) throws IOException {
		disconnect();
		mState = STATE_CONNECTING;
		send(MESSAGE_READ, 0, mApp.getString(R.string.bt_title_connecting));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null)
			adapter.cancelDiscovery();
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(MY_UUID);
		synchronized (this) {
			if (mThread != Thread.currentThread()) {
				socket.close();
				throw new IOException("client stopped");
			}
			mSocket = socket;
		}
		socket.connect();
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		// the master's answers are read with the same class filter as its server reads requests
		ObjectInputStream in = BluetoothServer.filteredInput(socket.getInputStream());
		synchronized (this) {
			mOut = out;
			mIn = in;
			mDevice = device;
			mState = STATE_CONNECTED;
		}
		send(MESSAGE_DEVICE_NAME, 0, device.getName());
	}

	private void send(int what, int arg1, Object obj) {
		if (mHandler != null)
			mHandler.obtainMessage(what, arg1, 0, obj).sendToTarget();
	}

	private void toast(String text) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
			Bundle bundle = new Bundle();
			bundle.putString(TOAST, text);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	private class ClientThread extends Thread {
		/**
		 * Ends a request that went wrong. The connection is dropped, so the next request connects
		 * again. After stop() nothing is reported.
		 */
		private void failed(boolean progress, int textId) {
			if (progress)
				send(CLOSE_PROGRESS, 0, null);
			if (mThread != this)
				return;
			disconnect();
			toast(mApp.getString(textId));
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			setName("BluetoothClient");
			while (mThread == this) {
				Object[] job;
				try {
					job = mQueue.take();
				} catch (InterruptedException e) {
					break;
				}
				Method receiver = (Method) job[0];
				ArrayList<BtData> list = (ArrayList<BtData>) job[1];
				BluetoothDevice device = (BluetoothDevice) job[2];
				boolean progress = false;
				try {
					if (mState != STATE_CONNECTED || !device.equals(mDevice))
						connect(device);
					// the send actions become data trees, the requests travel as they are
					Property property = new Property("");
					ArrayList<BtData> sendList = new ArrayList<BtData>();
					send(INIT_PROGRESS, list.size() + 1, null);
					progress = true;
					for (int i = 0; i < list.size(); i++) {
						BtData data = list.get(i);
						BtData bt = (data instanceof BtDataActivity) ? ((BtDataActivity) data).executeQueue(mHandler, mApp, property) : data;
						if (bt != null)
							sendList.add(bt);
						send(UPDATE_PROGRESS, i + 1, data.getDescription(mApp, true));
					}
					send(MESSAGE_WRITE, 0, mApp.getString(R.string.bt_start_sending_data));
					mOut.reset();
					mOut.writeObject(sendList);
					mOut.flush();
					BtData answer = (BtData) mIn.readObject();
					send(CLOSE_PROGRESS, 0, null);
					progress = false;
					send(MESSAGE_RECEIVED, 0, new Object[] { receiver, answer });
				} catch (ClassNotFoundException e) {
					failed(progress, R.string.bt_error_convert1);
				} catch (ObjectStreamException e) {
					failed(progress, R.string.bt_error_convert1);
				} catch (IOException e) {
					failed(progress, R.string.bt_not_connected);
				} catch (RuntimeException e) {
					failed(progress, R.string.bt_error_convert2);
				}
			}
		}
	}
}
