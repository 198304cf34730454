/*
 * Declares a Binder interface for Bluetooth devices: list them, check pairing, remove one and read
 * an integer state, each call able to throw RemoteException.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.os.IInterface;
import android.os.RemoteException;

public interface BluetoothDeviceManager extends IInterface {

    BluetoothDevice[] getDevices() throws RemoteException;

    boolean isPaired(BluetoothDevice device) throws RemoteException;

    boolean removeDevice(BluetoothDevice bluetoothDevice) throws RemoteException;

    int getDeviceState(BluetoothDevice device) throws RemoteException;
}
