/*
 * Keeps one RFCOMM link and reports it to a Handler: start listens, connect dials a device, and
 * both end in connected, which stops listening and reads on its own thread. Blocking calls run on
 * separate threads, while the socket fields and mState change under this object's lock. A failed
 * connect or an ended read reaches lost, which listens again only if its socket is still the
 * current one.
 */
package backPower.Bluetooth;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

// One RFCOMM link. To the handler: what 1 state, 2 bytes read, 4 device name, 5 toast
public class BluetoothChatService {

	private static final String TAG = "BluetoothChatService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	/**
	 * 0 stopped, 1 listening, 2 connecting, 3 connected.
	 */
	private int mState = 0;
	BluetoothServerSocket mServerSocket;
	// The link, while connecting or connected
	private BluetoothSocket mSocket;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	private void send(int what, String key, String value) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	private void dropLink() {
		close(mSocket);
		mSocket = null;
	}

	private void stopListening() {
		close(mServerSocket);
		mServerSocket = null;
	}

	// Drops any link and listens for an incoming one
	public synchronized void start() {
		dropLink();
		// An existing listener is kept, so repeated start calls open no second server socket.
		if (mServerSocket == null) try {
			// The thread keeps its own reference; closing the server socket makes accept throw and
			// the thread end.
			final BluetoothServerSocket server = mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(TAG, SPP_UUID);
			new Thread() {
				public void run() {
					try {
						BluetoothSocket socket = server.accept();
						connected(socket, socket.getRemoteDevice());
					} catch (IOException e) {
						Log.d(TAG, "listening ended", e);
					}
				}
			}.start();
		} catch (IOException e) {
			Log.e(TAG, "listen failed", e);
		}
		setState(1);
	}

	public synchronized void connect(final BluetoothDevice device) {
		dropLink();
		try {
			// Stored first so that lost and connected can tell whether this attempt is still the
			// current one.
			mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			lost(null, "Unable to connect device");
			return;
		}
		final BluetoothSocket socket = mSocket;
		setState(2);
		new Thread() {
			public void run() {
				try {
					socket.connect();
					connected(socket, device);
				} catch (IOException e) {
					lost(socket, "Unable to connect device");
				}
			}
		}.start();
	}

	private synchronized void connected(final BluetoothSocket socket, BluetoothDevice device) {
		// An accepted link closes a dial-out socket still connecting; lost then ignores that
		// attempt's failure.
		if (socket != mSocket) close(mSocket);
		mSocket = socket;
		// One link at a time
		stopListening();
		send(4, "Device_name", device.getName());
		setState(3);
		new Thread() {
			public void run() {
				try {
					InputStream in = socket.getInputStream();
					// A new array each read: the app keeps the one it gets
					byte[] buffer;
					int bytes;
					// read returns -1 at end of stream; arg1 holds the count of valid bytes in the
					// array.
					while ((bytes = in.read(buffer = new byte[1024])) >= 0)
						mHandler.obtainMessage(2, bytes, -1, buffer).sendToTarget();
				} catch (IOException e) {
					Log.d(TAG, "read ended", e);
				}
				lost(socket, "Device connection was lost");
			}
		}.start();
	}

	// Tells the user and listens again, unless this link was dropped or replaced
	private synchronized void lost(BluetoothSocket socket, String toast) {
		// After stop or a newer link, mSocket differs, so a stale thread sends no toast and starts
		// no listening.
		if (socket != mSocket) return;
		send(5, "Toast", toast);
		start();
	}

	public void write(byte[] out) {
		BluetoothSocket socket;
		synchronized (this) {
			// Copied under the lock and written outside it, so a slow write holds up no
			// synchronized method.
			if (mState != 3) return;
			socket = mSocket;
		}
		try {
			socket.getOutputStream().write(out);
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	public synchronized void stop() {
		dropLink();
		stopListening();
		setState(0);
	}
}
