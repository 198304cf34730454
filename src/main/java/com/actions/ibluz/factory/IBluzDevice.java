package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connector to one earphone at a time: discovery, connection and the byte stream of the data
 * channel. Connection states reported to OnDiscoveryListener.onConnectionStateChanged:
 * 1 link (A2DP) connected without data channel, 2 connecting, 3 disconnected, 4 connect failed,
 * 5 pairing, 11 connected with data channel, 12 data channel connecting, 14 data channel failed.
 */
public interface IBluzDevice {

    /**
     * BluzDevice calls these on the main thread.
     */
    interface OnConnectionListener {
        void onConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }

    interface OnDiscoveryListener {
        void onConnectionStateChanged(BluetoothDevice device, int state);

        void onDiscoveryStarted();

        void onDiscoveryFinished();

        void onFound(BluetoothDevice device);
    }

    /**
     * The data channel of the connected device, as BluzProtocol reads and writes it.
     */
    interface IO {
        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;
    }

    void setOnConnectionListener(OnConnectionListener listener);

    void setOnDiscoveryListener(OnDiscoveryListener listener);

    /**
     * Asks for Bluetooth to be turned on; true when it is on.
     */
    boolean enable();

    boolean isEnabled();

    void startDiscovery();

    void connect(BluetoothDevice device);

    /**
     * BluzDevice handles this the same as connect.
     */
    void retry(BluetoothDevice device);

    /**
     * Null disconnects the device connected now.
     */
    void disconnect(BluetoothDevice device);

    /**
     * Null while no data channel is up, even if the A2DP link is connected.
     */
    BluetoothDevice getConnectedDevice();

    /**
     * May be null until the A2DP proxy has arrived.
     */
    BluetoothDevice getConnectedA2dpDevice();

    /**
     * Null while no device is connected. Take it again after each reconnect, since each connection
     * has its own streams.
     */
    IO getIO();

    /**
     * Call once; the connector can't be used afterwards.
     */
    void release();
}
