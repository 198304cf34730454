/*
 * Robolectric tests of the Connect page with the earphone. They cover discovery results in the
 * device list, refresh, tapping a row to open Sport, failed connects with retries and a settings
 * offer, disconnecting from a connected row, the earphone dropping away, and Bluetooth turned off.
 * TestApp starts or connects MainActivity, and Host.idle and Host.waitFor let queued and
 * background work finish before each check. Robolectric's shadows feed in broadcasts, socket
 * failures and activity results, and record toasts, dialogs, logs and started intents.
 */
package com.actions.earphonesports.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.actions.earphonesports.R;
import com.actions.earphonesports.TestApp;
import com.actions.earphonesports.app.MainActivity;

import java.io.IOException;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/**
 * The Connect page over the device connector, from MainActivity's start with a stored profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {
    /**
     * Robolectric's shadow adapter; tests change its discovery and enabled state to see how the
     * app reacts.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @After
    public void tearDown() {
        TestApp.stop();
    }

    @Test
    public void listsNamedEarphoneOnceRefreshesAndTapOpensSport() throws Exception {
        MainActivity activity = TestApp.start(true);
        // A device other than the earphone, then the earphone reported again; the list must still
        // hold one row, the earphone's.
        found(adapter.getRemoteDevice("66:77:88:99:AA:BB"));
        found(earphone());
        RecyclerView list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Sports Earphone", text(list, R.id.bluetoothDeviceName));
        assertEquals("Not connected", text(list, R.id.bluetoothDeviceState));

        // Stopping discovery first means isDiscovering afterwards shows that the refresh action
        // started it.
        adapter.cancelDiscovery();
        activity.getToolBar().getMenu().performIdentifierAction(R.id.action_refresh, 0);
        assertTrue(adapter.isDiscovering());

        TestApp.tapRow(list, 0);
        // The connect finishes asynchronously, so the test polls for up to 10 s until the fragment
        // tagged sport is shown.
        assertTrue(Host.waitFor(() -> TestApp.shown(activity, "sport") != null, 10000));
        assertEquals("Sport", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.volumeLayout).getVisibility());

        // A discovery started elsewhere no longer reaches the Connect page left behind: no spinner over Sport.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        Host.idle();
        // getLatestDialog is null if no dialog was shown; either that or a hidden dialog passes.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner == null || !spinner.isShowing());
    }

    @Test
    public void failedConnectIsRetriedFiveTimesThenOffersSettings() throws Exception {
        MainActivity activity = TestApp.start(true);
        BluetoothSocket socket = socket();
        // Every connect on this socket throws, so each attempt fails.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        TestApp.tapRow(list(activity), 0);
        // The toast marks the end of the attempts; the extra idle lets the dialog that follows
        // appear.
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > 0, 10000));
        Host.idle();

        long attempts = ShadowLog.getLogsForTag("BluzDevice").stream()
                .filter(l -> l.msg.startsWith("connect failed")).count();
        // Six logged failures: the first attempt plus five retries.
        assertEquals(6, attempts);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not connect. Open Bluetooth settings?", shadowOf(dialog).getMessage().toString());
        assertEquals("Not connected", text(list(activity), R.id.bluetoothDeviceState));
        // Confirming must start the system Bluetooth settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void connectedRowButtonAsksThenDisconnectsAndDiscoveryRestarts() throws Exception {
        MainActivity activity = TestApp.connect();
        // Back from Sport returns to the Connect page, where the connected earphone's row is then
        // checked.
        activity.onBackPressed();
        Host.idle();
        Host.discover();
        RecyclerView list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Connected", text(list, R.id.bluetoothDeviceState));

        // Discovery is cleared so the later wait on isDiscovering shows the disconnect restarted
        // it.
        adapter.cancelDiscovery();
        row(list).findViewById(R.id.stateImageButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect this earphone?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(adapter::isDiscovering, 5000));
        assertNotNull(TestApp.shown(activity, "connect"));
        assertEquals("Not connected", text(list(activity), R.id.bluetoothDeviceState));
    }

    @Test
    public void earphoneGoneReturnsFromSportToConnectAndRediscovers() throws Exception {
        MainActivity activity = TestApp.connect();
        // No discovery runs while connected, so the later isDiscovering check shows it was
        // restarted.
        assertFalse(adapter.isDiscovering());
        // Closing the feeder ends the socket's input stream, which the app must treat as the
        // earphone going away.
        shadowOf(socket()).getInputStreamFeeder().close();
        assertTrue(Host.waitFor(() -> TestApp.shown(activity, "connect") != null, 5000));
        assertTrue(adapter.isDiscovering());
        assertEquals("Connect", activity.getTitle().toString());
    }

    @Test
    public void bluetoothOffAsksToEnableAndCancelLeaves() throws Exception {
        MainActivity activity = TestApp.start(true);
        shadowOf(adapter).setEnabled(false);
        // Pausing and resuming makes the activity check the adapter again, now that it is
        // disabled.
        TestApp.controller.pause().resume();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Declining the enable request must finish the activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    private BluetoothDevice earphone() {
        return adapter.getRemoteDevice(TestApp.EARPHONE_ADDRESS);
    }

    // Robolectric's one RFCOMM socket, the one the app connects.
    private BluetoothSocket socket() throws IOException {
        return earphone().createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private static void found(BluetoothDevice device) {
        // Delivers a discovery result as the system would; idling the main looper lets the app's
        // receiver handle it before the caller checks the list.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.idle();
    }

    private static RecyclerView list(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    private static View row(RecyclerView list) {
        // A measure with unspecified specs and a layout pass make RecyclerView create its row
        // views; before layout, findViewHolderForAdapterPosition can return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(RecyclerView list, int id) {
        return ((TextView) row(list).findViewById(id)).getText().toString();
    }
}
