/*
 * Drives the library's API end to end as a Robolectric test against the EarphoneStandIn that Host
 * joins to the RFCOMM socket. Control runs through callbacks on the main looper: discovery
 * connects each found device, the connection builds the BluzManager, and each later step polls a
 * flag that a callback sets, through Host.waitFor, which idles the looper so those callbacks can
 * run. The steps must keep their order, since the music manager and the updater both need the
 * manager, and the updater needs the custom data channel wired both ways before it sends.
 */
package host;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData.OnGlobalUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.PListEntry;
import com.actions.ibluz.manager.IMusicManager;
import com.actions.ibluz.ota.updater.OTAUpdater;
import com.actions.ibluz.ota.updater.OnUpdateListener;
import com.actions.ibluz.ota.updater.Update;
import com.actions.ibluz.ota.updater.UpdatePartConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK example of the README: connect to the earphone (stand-in), read its status, page its
 * music list, update a firmware made on the spot; prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample implements OnGlobalUIChangedListener, OnUpdateListener {
    private BluzManager manager;
    /**
     * Each flag is set by one callback and polled by the test thread; updated is set by both the
     * complete and the error callback, so the last wait ends either way.
     */
    private boolean ready, musicReady, listed, updated;
    private int mode;

    @Test
    public void example() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The earphone is added before discovery starts, so Host.discover has a device to
        // broadcast as found.
        Host.addEarphone("Sports Earphone", "00:11:22:33:44:55");

        // 1. Find the earphone, connect, make a manager.
        IBluzDevice device = BluzDeviceFactory.getDevice(context);
        device.setOnDiscoveryListener(new IBluzDevice.OnDiscoveryListener() {
            public void onFound(BluetoothDevice d) {
                System.out.println("found " + d.getName());
                device.connect(d);
            }
            public void onConnectionStateChanged(BluetoothDevice d, int state) {}
            public void onDiscoveryStarted() {}
            public void onDiscoveryFinished() {}
        });
        device.setOnConnectionListener(new IBluzDevice.OnConnectionListener() {
            public void onConnected(BluetoothDevice d) {
                // The lambda runs once the manager is ready; the manager field stays null until
                // this callback has run on the main looper.
                manager = new BluzManager(context, device, () -> ready = true);
                manager.setOnGlobalUIChangedListener(SdkExample.this);
            }
            public void onDisconnected(BluetoothDevice d) {}
        });
        device.startDiscovery();
        // Host.discover broadcasts started, found and finished and then idles the looper, so
        // onFound, and with it connect, runs inside this call.
        Host.discover();
        Host.waitFor(() -> ready, 10000);

        // 2. Card mode, then page the music list (songs count from 1).
        manager.setMode(1);
        // setMode alone does not change the field; the wait ends on the earphone's mode report
        // through onModeChanged.
        Host.waitFor(() -> mode == 1, 5000);
        IMusicManager music = manager.getMusicManager(() -> musicReady = true);
        Host.waitFor(() -> musicReady, 5000);
        // Songs count from 1, so asking from 1 for getPListSize() entries covers the whole list.
        music.getPList(1, music.getPListSize(), entries -> {
            for (PListEntry e : entries) {
                System.out.println("song " + e.index + ": " + e.title + " - " + e.artist);
            }
            listed = true;
        });
        Host.waitFor(() -> listed, 5000);

        // 3. A firmware "1.01" for pid 1 / vid 2 with parts 1 and 2 (layout: FirmwarePartManager).
        ByteBuffer fw = ByteBuffer.allocate(32 + 1200 + 600).order(ByteOrder.LITTLE_ENDIAN);
        // The buffer holds 1832 bytes: a 32-byte header, then 1200 and 600 bytes of part data,
        // little-endian so pid 1 is written 01 00. The header opens with a 4-byte tag, pid, vid, a
        // 4-byte version, part count 2 and 3 padding bytes, 16 bytes in all.
        fw.put("FWPK".getBytes()).putShort((short) 1).putShort((short) 2).put("1.01".getBytes())
                .put((byte) 2).put(new byte[3]);
        // Two 8-byte entries, each an id, 3 padding bytes and a length, bring the header to 32
        // bytes.
        fw.put((byte) 1).put(new byte[3]).putInt(1200).put((byte) 2).put(new byte[3]).putInt(600);
        while (fw.hasRemaining()) {
            // The 1800 part bytes hold their own position cut to a byte: offset 32 holds 32,
            // offset 256 wraps to 0.
            fw.put((byte) fw.position());
        }
        File firmware = new File(context.getFilesDir(), "earphone.fw");
        Files.write(firmware.toPath(), fw.array());
        UpdatePartConfig config = new UpdatePartConfig(new ByteArrayInputStream((
                "<firmwareupdate><part id=\"16\"><settings size=\"0x10000\" needbackup=\"0\"/></part></firmwareupdate>").getBytes()));

        // 4. Update it over the custom data channel.
        OTAUpdater updater = new OTAUpdater(context, manager::sendCustomData);
        // Answers from the earphone reach the updater only through this listener, so it is set
        // before the version query and the update.
        manager.setOnCustomDataListener(updater::onReceive);
        updater.getFirmWareVersion(version -> System.out.println("earphone firmware " + version));
        Update update = new Update.Builder().addFirmware(firmware.getPath()).addFileConfig(config).listener(this).build();
        System.out.println("updating to " + update.getFileVersion());
        updater.startUpdate(update);
        Host.waitFor(() -> updated, 30000);
        // Released in reverse order of creation: the updater sends through the manager, and the
        // manager through the device.
        updater.release();
        manager.release();
        device.release();
    }

    public void onVolumeChanged(int volume, boolean mute) {
        System.out.println("volume " + volume + (mute ? " muted" : ""));
    }
    public void onBatteryChanged(int battery, boolean charging) {
        System.out.println("battery " + battery + "%" + (charging ? " charging" : ""));
    }
    public void onModeChanged(int mode) {
        System.out.println("mode " + mode);
        this.mode = mode;
    }
    public void onEQChanged(int eqMode) {}

    public void onUpdateProgress(int packageNum, int packageCount) {
        // Adds 1 so a package number counted from 0 reads as a count: package 0 of 4 prints 1/4.
        System.out.println("progress " + (packageNum + 1) + "/" + packageCount);
    }
    public void onUpdateComplete() {
        System.out.println("update complete");
        updated = true;
    }
    public void onUpdateError(int errorCode) {
        System.out.println("update error " + errorCode);
        // Setting the flag on error too ends the wait early instead of running out the 30 s.
        updated = true;
    }
}
