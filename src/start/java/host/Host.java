package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.earphone.EarphoneStandIn;

/**
 * The host's part under Robolectric: the phone's Bluetooth, earphones in discovery, the earphone
 * stand-in on the RFCOMM socket, and the main looper.
 */
public class Host {
    /**
     * Given to the phone's adapter in addEarphone.
     */
    public static final String PHONE_ADDRESS = "00:1A:2B:3C:4D:5E";
    /**
     * The standard Serial Port Profile UUID; earphoneGone in the tests looks the socket up by the
     * same UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static across tests; app() empties it when Robolectric hands out a new application.
     */
    private static final List<BluetoothDevice> devices = new ArrayList<>();
    private static Application application;

    /**
     * Turns Bluetooth on, makes the named earphone discoverable and joins a started earphone
     * stand-in to the RFCOMM socket. Robolectric has one socket for every device, so one earphone
     * a test.
     */
    public static EarphoneStandIn addEarphone(String name, String address) {
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress(PHONE_ADDRESS);
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Every added device is reported again by each later discover.
        devices.add(device);
        ShadowBluetoothSocket socket;
        try {
            // The app's writes reach the earphone through the output sink; its answers go in
            // through the input feeder.
            socket = shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        EarphoneStandIn earphone = new EarphoneStandIn(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        // Started before returning, so it answers as soon as the app connects.
        earphone.start();
        return earphone;
    }

    /**
     * One discovery as Android broadcasts it: started, each added earphone found, finished.
     */
    public static void discover() {
        Application app = app();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice device : devices) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Runs the receivers before returning.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until c is true or timeoutMs is up; the main looper's clock moves on
     * with the time slept, so delayed work runs too.
     */
    public static boolean waitFor(BooleanSupplier c, long timeoutMs) {
        // Measured on the wall clock, not on the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (c.getAsBoolean()) {
                return true;
            }
            // Checked after the condition, so a condition true at the deadline still counts.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout.
                return false;
            }
            // Moves the looper's clock by the 10 ms slept, so posted delayed work falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    // The devices added belong to the current test's application.
    private static Application app() {
        // Compared by identity: each test gets its own application object.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            devices.clear();
        }
        return application;
    }
}
