/*
 * Runs the SDK's OTAUpdater and FilePartGenerator against OtaStandIn behind the app's connected
 * BluzManager. connect sends the updater's outgoing data through sendCustomData and feeds the
 * manager's incoming custom data back to onReceive, so a test must connect before it starts an
 * update. Updates are built with Update.Builder from firmware and file images written to the app's
 * files directory, plus a part config parsed from XML. The listener records progress strings and
 * the final result, which the tests poll for. Sizes are counted in 512-byte packages, and the
 * earphone's stored parts are compared against the data padded with zeros to whole packages.
 */
package com.actions.ibluz.ota.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import com.actions.earphonesports.TestApp;
import com.actions.ibluz.manager.BluzManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import standin.earphone.OtaStandIn;

/**
 * The SDK's OTA update over the custom data channel of the app's connected BluzManager, with
 * the earphone stand-in's OTA side answering.
 */
@RunWith(RobolectricTestRunner.class)
public class OTAUpdaterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> progress = new ArrayList<>();
    private String result;
    private OTAUpdater updater;

    /**
     * Progress is kept as num/count strings; result holds the last outcome and is reset by the
     * test that starts a second update.
     */
    private final OnUpdateListener listener = new OnUpdateListener() {
        public void onUpdateProgress(int packageNum, int packageCount) {
            progress.add(packageNum + "/" + packageCount);
        }

        public void onUpdateComplete() {
            result = "complete";
        }

        public void onUpdateError(int errorCode) {
            result = "error " + errorCode;
        }
    };

    @After
    public void tearDown() {
        // The updater exists only when a test connected, so releasing it and stopping the app go
        // together.
        if (updater != null) {
            updater.release();
            TestApp.stop();
        }
    }

    @Test
    public void firmwareWithTwoPartsIsSentAndCompletes() throws Exception {
        // 1300 bytes need three 512-byte packages and 600 need two.
        byte[] one = bytes(1300, 3), two = bytes(600, 7);
        Update update = new Update.Builder().addFirmware(firmware(one, two)).addFileConfig(config(1024))
                .listener(listener).build();
        // The version is read from the firmware header before any connection.
        assertEquals("1.01", update.getFileVersion());
        OtaStandIn ota = connect();

        updater.startUpdate(update);

        assertTrue(Host.waitFor(() -> result != null, 20000));
        assertEquals("complete", result);
        assertTrue(ota.complete);
        // Part 1 is 3 packages of 512 bytes, part 2 is 2: each reported up to its last package.
        assertEquals(Arrays.asList("0/3", "1/3", "2/3", "0/2", "1/2"), new ArrayList<>(new LinkedHashSet<>(progress)));
        // Stored parts are padded with zeros: 1300 bytes to 1536 and 600 to 1024.
        assertArrayEquals(Arrays.copyOf(one, 1536), ota.parts.get((byte) 1));
        assertArrayEquals(Arrays.copyOf(two, 1024), ota.parts.get((byte) 2));
    }

    @Test
    public void builderRefusesWrongPartIdAndOversizedFile() throws Exception {
        String file = write("tone01.mp3", bytes(2000, 1));
        // Ids 1 to 15 belong to the firmware; 17 is not in the config.
        refused(new Update.Builder().addFile((byte) 3, file).addFileConfig(config(4096)), "not valid");
        refused(new Update.Builder().addFile((byte) 17, file).addFileConfig(config(4096)), "not valid");
        // 2000 bytes exceed the 1024 the config allows for part 16.
        refused(new Update.Builder().addFile((byte) 16, file).addFileConfig(config(1024)), "too large");
    }

    @Test
    public void corruptedPackageOfFilePartIsResent() throws Exception {
        byte[] tones = bytes(1200, 5); // fills its part of 1200 bytes
        Update update = new Update.Builder().addFile((byte) 16, write("tone01.mp3", tones))
                .addFileConfig(config(1200)).listener(listener).build();
        OtaStandIn ota = connect();
        // A checksum error ends the first try; the update started again goes through.
        ota.checksumError = true;
        updater.startUpdate(update);
        assertTrue(Host.waitFor(() -> result != null, 20000));
        assertEquals("error " + OTAUpdater.ERROR_PART_CHEKSUM_FAIL, result);
        // Cleared so the wait below sees the second run's result, not the first.
        result = null;
        // Package 1 arrives damaged once and is sent again, which badPackages counts.
        ota.corruptPackage = 1;

        updater.startUpdate(update);

        assertTrue(Host.waitFor(() -> result != null, 20000));
        assertEquals("complete", result);
        assertEquals(1, ota.badPackages);
        // 1200 bytes fill three packages, 1536 bytes with zero padding.
        assertArrayEquals(Arrays.copyOf(tones, 1536), ota.parts.get((byte) 16));
    }

    @Test
    public void versionQueryReturnsTheEarphonesVersion() throws Exception {
        OtaStandIn ota = connect();
        // The version the earphone reports, which reaches the callback unchanged.
        ota.version = "2.07";
        String[] version = new String[1];

        updater.getFirmWareVersion(v -> version[0] = v);

        assertTrue(Host.waitFor(() -> version[0] != null, 5000));
        assertEquals("2.07", version[0]);
    }

    @Test
    public void filePartGeneratorMergesTwoFilesWithAHeaderListingBoth() throws Exception {
        byte[] a = bytes(700, 2), b = bytes(300, 9);
        String[] merged = new String[1];
        // Generation runs in the background and reports through the listener; the test polls for
        // the merged image's path.
        FilePartGenerator.generateFilePart(Arrays.asList(write("tone01.mp3", a), write("beep02.wav", b)), context,
                new FilePartGenerator.FilePartGenerateListener() {
                    public void onGenerateFail(String msg) {
                        merged[0] = "fail " + msg;
                    }

                    public void onGenerateSuccess(String abPath) {
                        merged[0] = abPath;
                    }
                });
        assertTrue(Host.waitFor(() -> merged[0] != null, 5000));

        byte[] image = Files.readAllBytes(new File(merged[0]).toPath());
        ByteBuffer head = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        // Header: DATA tag, file count 2 at byte 8, then one 32-byte record per file from byte 32,
        // with the name in 8.3 form, upper case and padded with spaces.
        assertEquals("DATA", new String(image, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(2, image[8]);
        assertEquals("TONE01  MP3", new String(image, 32, 11, StandardCharsets.US_ASCII));
        assertEquals("BEEP02  WAV", new String(image, 64, 11, StandardCharsets.US_ASCII));
        // Each file's record: offset at 16, length in whole sectors at 20; the bodies follow the header.
        assertEquals(96, head.getInt(32 + 16));
        // 700 bytes round up to 1024 and 300 to 512.
        assertEquals(1024, head.getInt(32 + 20));
        assertEquals(96 + 700, head.getInt(64 + 16));
        assertEquals(512, head.getInt(64 + 20));
        assertArrayEquals(a, Arrays.copyOfRange(image, 96, 796));
        assertArrayEquals(b, Arrays.copyOfRange(image, 796, 1096));
        // The bodies end at 1096, and the image is padded to 1536, three whole 512-byte sectors.
        assertEquals(1536, image.length);

        // A missing file is reported on the main thread, as a success is.
        boolean[] failedOnMain = new boolean[2];
        // A path in the files directory that nothing ever wrote.
        FilePartGenerator.generateFilePart(Arrays.asList(new File(context.getFilesDir(), "gone.mp3").getPath()), context,
                new FilePartGenerator.FilePartGenerateListener() {
                    public void onGenerateFail(String msg) {
                        failedOnMain[1] = Looper.myLooper() == Looper.getMainLooper();
                        failedOnMain[0] = true;
                    }

                    public void onGenerateSuccess(String abPath) {
                    }
                });
        assertTrue(Host.waitFor(() -> failedOnMain[0], 5000));
        assertTrue(failedOnMain[1]);
    }

    /** The app connected to the stand-in, and an updater on its custom data channel. */
    private OtaStandIn connect() throws Exception {
        BluzManager manager = TestApp.connect().getBluzManager();
        // Outgoing OTA packets go through sendCustomData; answers come back through onReceive,
        // registered once the updater exists.
        updater = new OTAUpdater(context, manager::sendCustomData);
        manager.setOnCustomDataListener(updater::onReceive);
        return TestApp.earphone.ota;
    }

    /**
     * Building must throw an IllegalArgumentException whose message contains why; a successful
     * build fails the test.
     */
    private static void refused(Update.Builder builder, String why) {
        try {
            builder.build();
            fail("built");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(why));
        }
    }

    /** Config allowing file part 16 of up to maxSize bytes. */
    private static UpdatePartConfig config(int maxSize) throws Exception {
        // Only part 16 is configured, with needbackup 0.
        return new UpdatePartConfig(new ByteArrayInputStream(("<firmwareupdate><part id=\"16\">"
                + "<settings size=\"" + maxSize + "\" needbackup=\"0\"/></part></firmwareupdate>").getBytes()));
    }

    /** A firmware file of pid 1, vid 2, version 1.01 with parts 1 and 2 (layout: FirmwarePartManager). */
    private String firmware(byte[] one, byte[] two) throws Exception {
        // 32-byte header: tag FWPK, pid and vid as little-endian shorts, four version bytes, part
        // count 2 and three pad bytes, then for each part one id byte, three pad bytes and a
        // 4-byte length; the part bodies follow.
        ByteBuffer fw = ByteBuffer.allocate(32 + one.length + two.length).order(ByteOrder.LITTLE_ENDIAN);
        fw.put("FWPK".getBytes()).putShort((short) 1).putShort((short) 2).put("1.01".getBytes())
                .put((byte) 2).put(new byte[3]);
        fw.put((byte) 1).put(new byte[3]).putInt(one.length).put((byte) 2).put(new byte[3]).putInt(two.length);
        return write("earphone.fw", fw.put(one).put(two).array());
    }

    /**
     * Writes into the app's files directory, replacing any earlier file of that name, and returns
     * its path.
     */
    private String write(String name, byte[] data) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    /**
     * Fixed pattern i * seed + 1 cut to a byte, so different seeds give different contents.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * seed + 1);
        }
        return b;
    }
}
