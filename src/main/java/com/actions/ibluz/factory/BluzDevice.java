/*
 * Connecting moves across three threads: connect() reports state 2 and posts open() to the worker
 * looper; open() blocks on the socket, reports 12 or a failure state, then posts to the main
 * thread, which stores the Connection and reports 11. Teardown goes through close(), reached from
 * connect(), disconnect(), or a read on the Connection's input that hits the end of the stream or
 * an error. lost() checks that its channel is still the current one, so a stale channel cannot
 * close a newer one. release() unregisters the receiver, closes the A2DP proxy, the socket and the
 * channel, and quits the worker looper.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * The connector over Android's Bluetooth API. Discovery is BluetoothAdapter's, reported from its
 * broadcasts; the data channel is one RFCOMM (SPP) socket, opened on the connector's own
 * long-lived thread; the A2DP link is asked from the A2DP profile proxy. Listeners are called on
 * the main thread, which is also the only thread that sets or clears the connection.
 */
class BluzDevice implements IBluzDevice {
    private static final String TAG = BluzDevice.class.getSimpleName();
    /**
     * The Serial Port Profile UUID; the earphone must offer an RFCOMM service under it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Looper of the HandlerThread started in the constructor; open() calls queue on it one after
     * another, so a second connect waits until the first blocking connect has ended.
     */
    private final Handler worker;
    private OnConnectionListener connectionListener;
    private OnDiscoveryListener discoveryListener;
    // The device with its data channel up; null while none is.
    private Connection connection;
    // The socket opened last, so release() can also end a connect that is still waiting.
    private volatile BluetoothSocket socket;
    private BluetoothProfile a2dp;
    /**
     * Stays false while Bluetooth is off or getProfileProxy returns false, so askA2dp tries again
     * on later calls.
     */
    private boolean a2dpAsked;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive:" + action);
            // With no discovery listener the broadcasts are dropped.
            if (discoveryListener == null) {
                return;
            }
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                discoveryListener.onDiscoveryStarted();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                discoveryListener.onFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                discoveryListener.onDiscoveryFinished();
            }
        }
    };

    private final BluetoothProfile.ServiceListener a2dpListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            a2dp = proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            a2dp = null;
        }
    };

    BluzDevice(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        worker = new Handler(thread.getLooper());
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
        // Asking works only while the adapter is on, so getConnectedA2dpDevice asks again.
        askA2dp();
    }

    @Override
    public void setOnConnectionListener(OnConnectionListener listener) {
        connectionListener = listener;
    }

    @Override
    public void setOnDiscoveryListener(OnDiscoveryListener listener) {
        discoveryListener = listener;
    }

    @Override
    public boolean enable() {
        // Android's enable() is asynchronous, so the result right after asking may still be false.
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        return adapter.isEnabled();
    }

    @Override
    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    @Override
    public void startDiscovery() {
        Log.d(TAG, "startDiscovery");
        // Cancelling a running scan first makes this start a new one.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
    }

    /**
     * Reports 2, then on the connector's thread opens the socket: 4 when that fails, else 12, then
     * 14 when its streams fail, else 11 and onConnected. A device connected before is
     * disconnected first.
     */
    @Override
    public void connect(final BluetoothDevice device) {
        Log.d(TAG, "connect:" + device.getAddress());
        // Android advises cancelling discovery before a connect, as discovery slows it.
        adapter.cancelDiscovery();
        if (connection != null) {
            close(connection);
        }
        report(device, 2);
        worker.post(new Runnable() {
            @Override
            public void run() {
                open(device);
            }
        });
    }

    @Override
    public void retry(BluetoothDevice device) {
        connect(device);
    }

    @Override
    public void disconnect(final BluetoothDevice device) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted, so the test uses the connection as it stands when the main thread runs
                // it: null matches whatever is connected, another device is ignored.
                if (connection != null && (device == null || device.equals(connection.device))) {
                    close(connection);
                }
            }
        });
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return connection != null ? connection.device : null;
    }

    /**
     * The proxy comes after the first ask, so until it has come this gives null.
     */
    @Override
    public BluetoothDevice getConnectedA2dpDevice() {
        askA2dp();
        if (a2dp == null) {
            return null;
        }
        List<BluetoothDevice> devices = a2dp.getConnectedDevices();
        // Only the first connected A2DP device is returned.
        return devices.isEmpty() ? null : devices.get(0);
    }

    /**
     * The data channel of the connected device, or null while none is connected.
     */
    @Override
    public IO getIO() {
        return connection;
    }

    @Override
    public void release() {
        Log.d(TAG, "release");
        // Android throws when a receiver is unregistered twice, so release() is meant to be called
        // once.
        context.unregisterReceiver(receiver);
        if (a2dp != null) {
            adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
            a2dp = null;
        }
        // Closing the last socket makes a connect() still blocked on the worker throw, so open()
        // ends with state 4.
        closeQuietly(socket);
        if (connection != null) {
            connection.close();
            connection = null;
        }
        // Queued open() calls are dropped; the connector cannot connect again after this.
        worker.getLooper().quit();
    }

    private void askA2dp() {
        if (!a2dpAsked && adapter.isEnabled()) {
            a2dpAsked = adapter.getProfileProxy(context, a2dpListener, BluetoothProfile.A2DP);
        }
    }

    // On the connector's thread.
    private void open(final BluetoothDevice device) {
        BluetoothSocket s = null;
        try {
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Stored before the blocking connect so release() can close it mid-connect.
            socket = s;
            s.connect();
        } catch (IOException e) {
            Log.w(TAG, "connect failed:" + e);
            closeQuietly(s);
            report(device, 4);
            return;
        }
        report(device, 12);
        final Connection c;
        try {
            c = new Connection(device, s);
        } catch (IOException e) {
            Log.w(TAG, "data channel failed:" + e);
            closeQuietly(s);
            report(device, 14);
            return;
        }
        // Until this runs, getIO and getConnectedDevice give null though the socket is up; 11 and
        // onConnected follow the assignment, so listeners can already fetch the channel.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connection = c;
                if (discoveryListener != null) {
                    discoveryListener.onConnectionStateChanged(device, 11);
                }
                if (connectionListener != null) {
                    connectionListener.onConnected(device);
                }
            }
        });
    }

    // On the main thread: closes the channel, reports 3 and onDisconnected.
    private void close(Connection c) {
        Log.d(TAG, "close:" + c.device.getAddress());
        // Cleared before closing, so a lost() posted by the reader during c.close() finds another
        // value and does nothing.
        connection = null;
        c.close();
        if (discoveryListener != null) {
            discoveryListener.onConnectionStateChanged(c.device, 3);
        }
        if (connectionListener != null) {
            connectionListener.onDisconnected(c.device);
        }
    }

    /**
     * The listener is read when the post runs, not when reported.
     */
    private void report(final BluetoothDevice device, final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (discoveryListener != null) {
                    discoveryListener.onConnectionStateChanged(device, state);
                }
            }
        });
    }

    /**
     * Close errors are logged and swallowed, so a failing close does not stop the closes after it.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close:" + e);
        }
    }

    /**
     * The data channel: the socket's streams, the input wrapped so that its end or a read error
     * disconnects.
     */
    private class Connection implements IO {
        final BluetoothDevice device;
        final BluetoothSocket socket;
        final InputStream in;
        final OutputStream out;

        Connection(BluetoothDevice device, BluetoothSocket socket) throws IOException {
            this.device = device;
            this.socket = socket;
            out = socket.getOutputStream();
            in = new FilterInputStream(socket.getInputStream()) {
                @Override
                public int read() throws IOException {
                    try {
                        // The count passes through unchanged; only -1 (end of stream) triggers
                        // lost(), a 0 from a zero-length read does not.
                        return ended(super.read());
                    } catch (IOException e) {
                        lost();
                        // Rethrown so the reader still sees the error after the disconnect is
                        // posted.
                        throw e;
                    }
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    try {
                        return ended(super.read(b, off, len));
                    } catch (IOException e) {
                        lost();
                        throw e;
                    }
                }
            };
        }

        private int ended(int n) {
            if (n < 0) {
                lost();
            }
            return n;
        }

        // On the reading thread: the main thread disconnects, unless this channel is closed already.
        private void lost() {
            // Several lost() calls from one failure are harmless: the first close clears the field
            // and the rest fail the check.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (connection == Connection.this) {
                        BluzDevice.this.close(Connection.this);
                    }
                }
            });
        }

        // Closing the output also ends what the earphone reads.
        void close() {
            closeQuietly(out);
            // Closing the input also unblocks a reader, which then posts lost(); by then the field
            // no longer points here.
            closeQuietly(in);
            closeQuietly(socket);
        }

        @Override
        public InputStream getInputStream() {
            return in;
        }

        @Override
        public OutputStream getOutputStream() {
            return out;
        }
    }
}
