/*
 * Packs several files into one image with a 32-byte header, a 32-byte entry per file, then the raw
 * file bodies back to back, zero-padded to a multiple of 512 bytes. The header is built first from
 * the file sizes and contents on disk, the bodies are streamed after a gap left for it, and the
 * header is then written into that gap. Each entry stores the file's name, offset, sector-rounded
 * size and int checksum.
 */
package unnamed;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.ByteUtils.ByteStringUtils;
import unnamed.ByteUtils.LittleEndianUtils;

public class MergeUtils {
    public static String mergeFiles(String outputPath, List<String> filePaths) throws Exception {
        // Built before copying because it needs every file's length and checksum; the files must
        // not change between here and the copy.
        byte[] head = buildHeader(filePaths);
        Log.i("MergeUtils", "mergeFiles: head" + ByteUtils.toHexString(head, head.length));

        File newFile = getMergedFile(outputPath, false);
        Log.i("MergeUtils", "mergeFiles: write head");

        Log.i("MergeUtils", "mergeFiles: files");

        FileOutputStream fos = new FileOutputStream(newFile);
        FileChannel outFileChannel = fos.getChannel();
        FileChannel inFileChannel;
        // Skips past the header space so the bodies land at the offsets recorded in the entries.
        outFileChannel.position(head.length);

        try {
            for (String filePath : filePaths) {
                File file = new File(filePath);
                inFileChannel = new FileInputStream(file).getChannel();
                try {
                    // Copies the whole file in one transferTo call and relies on it moving every
                    // byte.
                    inFileChannel.transferTo(0, inFileChannel.size(), outFileChannel);
                } finally {
                    inFileChannel.close();
                }
            }
        } finally {
            fos.close();
            outFileChannel.close();
        }

        // Reopened for random access so the header can fill the gap left at the start once the
        // bodies are written.
        RandomAccessFile randomAccessFile = new RandomAccessFile(newFile, "rw");
        randomAccessFile.seek(0);
        randomAccessFile.write(head);

        int length = (int) randomAccessFile.length();
        // Pads the total to the next 512 multiple: a 1000-byte image gains 24 zero bytes to reach
        // 1024.
        int bias = length & 0x1ff;
        if (bias != 0) {
            byte[] alignData = new byte[512 - bias];
            randomAccessFile.seek(length);
            randomAccessFile.write(alignData);
        }

        Log.i("MergeUtils", "mergeFiles: " + randomAccessFile.length());

        randomAccessFile.close();

        Log.d("MergeUtils", "mergeFiles() returned: " + newFile.getPath());
        return newFile.getPath();
    }

    private static File getMergedFile(String filePath, boolean isTempFile) {
        Log.d("MergeUtils", "getMergedFile() called with: filePath = [" + filePath + "], isTempFile = [" + isTempFile + "]");
        // A missing external storage only logs a warning; the later open then throws from
        // mergeFiles.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.w("MergeUtils", "getFile: no external storage mounted");
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        // The name is the current time to the second, so two merges in the same second into one
        // directory get the same name and the later one replaces the earlier.
        String fileName = simpleDateFormat.format(new Date()) + ".bin";
        if (isTempFile) {
            fileName = "temp" + fileName;
        }
        File finalFile = new File(filePath, fileName);

        Log.d("MergeUtils", "getMergedFile() returned: " + finalFile.getPath());
        return finalFile;
    }

    private static byte[] buildHeader(List<String> filePaths) {
        // One 32-byte block for the image header plus 32 per file, so three files give 128 bytes.
        byte[] data = new byte[filePaths.size() * 32 + 32];
        int index = 0;
        fillInSdHead(data, filePaths, index);
        index += 32;
        fillFileHeaders(data, filePaths, index);
        return data;
    }

    private static void fillInSdHead(byte[] data, List<String> filePaths, int index) {
        // Layout: "DATA" magic, "1.00" version, a file count byte, then 23 zero bytes to fill 32.
        ByteStringUtils.writeChars(data, index, "DATA".toCharArray());
        index += 4;
        ByteStringUtils.writeChars(data, index, "1.00".toCharArray());
        index += 4;
        // The count is cast to a byte, so it is exact only for up to 255 files.
        data[index] = (byte) filePaths.size();
        index += 1;
        //reserve
        index += 23;

        Log.i("MergeUtils", "fillInSdHead() : " + ByteUtils.toHexString(data, 32));
    }

    private static void fillFileHeaders(byte[] data, List<String> filePaths, int index) {
        // The first body starts right after the header block and entries.
        int fileOffset = filePaths.size() * 32 + 32;
        for (int i = 0; i < filePaths.size(); i++) {
            File file = new File(filePaths.get(i));
            calculateFileHead(data, index, file, fileOffset);
            // Offsets advance by the raw length, matching the unpadded back-to-back copy in
            // mergeFiles.
            fileOffset += file.length();
            index += 32;
        }
    }

    private static void calculateFileHead(byte[] data, int index, File file, int fileOffset) {
        // Each dot becomes two spaces, so "boot.img" gives "BOOT  IMG", 9 chars; longer names keep
        // only their last 11 characters.
        String fileName = file.getName().toUpperCase().replace(".", "  ");
        //8+3
        fileName = fileName.substring(
                fileName.length() > 11 ? fileName.length() - 11 : 0, fileName.length());
        Log.i("MergeUtils", "calculateFileHead:fileName " + fileName);
        ByteStringUtils.writeChars(data, index, fileName.toCharArray());
        index += 11;
        // Entry layout: 11-byte name, a zero byte, 2 reserved, a zero short, offset, rounded size,
        // 4 reserved and checksum, 32 bytes in all.
        data[index] = 0x00;
        //reserve
        index += 1 + 2;
        LittleEndianUtils.writeShort(data, index, (short) 0);
        index += 2;
        LittleEndianUtils.writeInt(data, index, fileOffset);
        index += 4;
        Log.i("MergeUtils", "calculateFileHead:file.length() " + file.length());
        // Size is rounded up to whole 512-byte sectors: 1000 bytes is recorded as 1024.
        LittleEndianUtils.writeInt(data, index, (int) Math.ceil(file.length() / 512d) * 512);
        index += 4;
        //reserve
        index += 4;

        // This is the int checksum of the file's own bytes, zero-padded to a multiple of 4.
        LittleEndianUtils.writeInt(data, index, calculateCheckSumForFile(file));
        index += 4;

        Log.i("MergeUtils", "calculateFileHead: file " + file.getName() + " " + ByteUtils.toHexStringAt(data, 32, index - 32));
    }

    private static int calculateCheckSumForFile(File file) {
        int checkSum = 0;
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
            // Loads the whole file in memory and assumes one read fills the buffer.
            byte[] data = new byte[(int) randomAccessFile.length()];
            randomAccessFile.read(data);
            checkSum = CheckSumUtils.checksumInt(data, 0, data.length);
            randomAccessFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("MergeUtils", "calculateCheckSumForFile() returned: " + checkSum);
        return checkSum;
    }
}
