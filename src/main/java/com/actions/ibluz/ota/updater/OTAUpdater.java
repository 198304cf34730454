/*
 * Runs a firmware upgrade over a byte transport. Every outgoing packet goes through
 * OnSendOtaDataListener.onSend, and device answers come back through onReceive, parseReceiveData
 * and handleCommand. startUpdate wraps the parts in an UpdateProcess and handshakes the first
 * part. A ready or resume handshake answer starts status polling. Each status answer then sends
 * the next package, resends the same one, sends finish, or handshakes the next part. The
 * transferring flag, the shared partId and a 2 s retry task on the Handler tie these steps
 * together, and release cancels that task.
 */
package com.actions.ibluz.ota.updater;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.List;

import unnamed.ByteUtils;
import unnamed.OtaPacketBuilder;
import unnamed.PartManager;
import unnamed.UpdateProcess;

/**
 * 升级时处理命令的封装类
 */
public class OTAUpdater implements OnReceiveOtaDataListener {

    /**
     * Codes passed to onUpdateError: 1 and 2 come from handshake states 3 and 4, 4 comes from
     * status state 3, and 153 is used when handleCommand throws.
     */
    public static final int ERROR_FW_TOO_LARGE = 1;
    public static final int ERROR_FW_MISMATCH = 2;
    public static final int ERROR_VERSION_NAME_ILLEGAL = 3;
    public static final int ERROR_PART_CHEKSUM_FAIL = 4;

    public static final int ERROR_UNKNOWN = 153;

    public static final int PER_PACKAGE_SIZE = 512;
    /**
     * Filled in by the version answer; the version is four bytes read as text.
     */
    private char[] machineVersion;
    private short machineVid;
    private short machinePid;
    /**
     * Created by startUpdate; the handshake and status branches of handleCommand dereference it,
     * so it must exist before those answers arrive.
     */
    private UpdateProcess updateProcess;
    /**
     * Part currently being handshaked; it moves to the next part id when a non-last part finishes.
     */
    private byte partId;
    private OnUpdateListener updateListener;
    private OnCheckFirmwareListener checkFirmwareListener;
    private final Context context;
    /**
     * Set true by the first ready or resume handshake answer. It stops repeated handshake answers
     * from starting a second polling loop, and status answers are dropped while it is false.
     */
    private boolean transferring;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the constructor must run on
     * a thread with a Looper, and the retry task runs there.
     */
    private Handler handler;


    /**
     * Keys built by OtaPacketBuilder: the check, shake, send, finish, reboot, reset and vram keys
     * go out, and the three keyAns keys are matched against the command of incoming packets.
     */
    private int checkVersionKey = OtaPacketBuilder.buildKey(3, 112);
    private int keyAnsVersionKey = OtaPacketBuilder.buildKey(5, 112);
    private int shakeKey = OtaPacketBuilder.buildKey(4, 112);
    private int checkShakeStatusKey = OtaPacketBuilder.buildKey(3, 114);
    private int keyAnsShakeKey = OtaPacketBuilder.buildKey(5, 114);
    private int sendDataKey = OtaPacketBuilder.buildKey(4, 113);
    private int checkMachineStateKey = OtaPacketBuilder.buildKey(3, 113);
    private int keyAnsStatusKey = OtaPacketBuilder.buildKey(5, 113);
    private int finishUpdateKey = OtaPacketBuilder.buildKey(4, 116);
    private int confirmRebootKey = OtaPacketBuilder.buildKey(4, 114);
    private int resetMachineKey = OtaPacketBuilder.buildKey(4, 115);
    private int updateVramKey = OtaPacketBuilder.buildKey(4, 117);

    OnSendOtaDataListener sendListener;

    public OTAUpdater(Context context, OnSendOtaDataListener sendListener) {
        this.context = context;
        this.sendListener = sendListener;
        handler = new Handler();

    }

    /**
     * 获取固件版本号
     */
    public void getFirmWareVersion(OnCheckFirmwareListener checkFirmwareListener) {
        // Stored before the request is sent, so the version answer handled in handleCommand can
        // reach it.
        this.checkFirmwareListener = checkFirmwareListener;
        requestFirmwareVersion();
    }

    /**
     * 开启升级
     *
     * @param update 升级任务
     */
    public void startUpdate(Update update) {
        Log.d("OTAUpdater", "startUpdate() called with:  listener = [" + update.getListener() + "]");
        // The UpdateProcess must exist before getFirstPartId and shakePart use it.
        createUpdateProcess(update.getPartManagers());
        partId = updateProcess.getFirstPartId();
        // Set before the handshake is sent, so error states in the handshake answer reach this
        // listener.
        updateListener = update.getListener();

        shakePart(partId);
    }

    /**
     * 暂停升级
     */
    public void suspendUpdate() {
        Log.d("OTAUpdater", "suspendUpdate() called with: " );
        // The pending retry stays scheduled; the next status answer removes it and is then dropped
        // because transferring is false.
        transferring = false; //暂停了升级后，要清除之前的 checkMachine 。
    }

    /**
     * Sends a single packet with no payload; no answer to it is handled in handleCommand.
     */
    public void confirmUpdateAndReboot() {
        sendConfirmReboot();
    }

    public void resetMachineData() {
        sendResetMachine();
    }

    public void updateVram(byte[] data) {
        sendVram(data);
    }


    /**
     * 处理命令
     */
    private void handleCommand(int COM, int VENDOR_ID, int RESERVED, byte[] data) {
        // Read position in the payload, which starts after the 16-byte header removed by
        // parseReceiveData.
        int off = 0;
        // The version answer holds PID 2, VID 2, version 4 and reserved 4 bytes, so it is 12 bytes
        // in all.
        if (COM == keyAnsVersionKey) {
            Log.i("OTAUpdater", "keyAnsVersion length" + data.length);
            Log.i("OTAUpdater", "keyAnsVersion " + ByteUtils.toHexString(data, data.length));
            int len;
            byte[] bytes = data;

            len = 2;
            machinePid = ByteUtils.LittleEndianUtils.readShort(bytes, off);
            off += len;

            len = 2;
            machineVid = ByteUtils.LittleEndianUtils.readShort(bytes, off);
            off += len;

            len = 4;
            machineVersion = ByteUtils.ByteStringUtils.readChars(bytes, off, len);
            off += len;

            // reserved
            len = 4;
            off += len;
            Log.i("OTAUpdater", "keyAnsVersion machinePID :" + machinePid + "machineVID :" + machineVid + "machineVersion :" + String.valueOf(machineVersion));

            // Uses the listener stored by getFirmWareVersion.
            checkFirmwareListener.onCheckFWVersionSuccess(String.valueOf(machineVersion));
        } else if (COM == keyAnsShakeKey) {
            Log.i("OTAUpdater", "keyAnsShake length " + data.length);
            Log.i("OTAUpdater", "keyAnsShake " + ByteUtils.toHexString(data, data.length));
            byte shakeStateData;
            int len;
            len = 1;
            shakeStateData = data[off];
            off += len;


            len = 1;// reserved
            off += len;

            len = 2;// length
            long machineBufferLength = ByteUtils.LittleEndianUtils.readShort(data, off);
            off += len;
            len = 4;// full-checksum
            long machineChecksum = ByteUtils.LittleEndianUtils.readInt(data, off);
            off += len;


            len = 1;// partId
            byte partID = data[off];
            off += len;

            byte reserved = data[off];
            // 补齐 SHAKE_DATA_LENGTH 为 16 字节
            len = 1 + 6;// reserved
            off += len;
            Log.i("OTAUpdater", "keyAnsShake shakeStateData :" + shakeStateData);

            switch (shakeStateData) {
                // States 0 and 1 both restart the handshake from the first part, not from the
                // current partId.
                case 0:
                    // 重新来过
                    shakePart(updateProcess.getFirstPartId());
                    break;
                case 1:
                    shakePart(updateProcess.getFirstPartId());
                    break;
                case 2:
                    Log.i("OTAUpdater", "keyAnsShake :SHAKE_STATE_READY");
                    // The device may answer ready more than once; only the first answer starts
                    // polling, so no second retry loop runs in parallel.
                    if (!transferring) {
                        checkMachineState();
                        transferring = true;
                    }
                    break;
                case 5:
                    Log.i("OTAUpdater", "keyAnsShake :SHAKE_STATE_RESUME_BROKEN");
                    if (!transferring) {
                        checkMachineState();
                        transferring = true;
                    }

                    break;
                case 4:
                    // FW mismatch
                    updateListener.onUpdateError(ERROR_FW_MISMATCH);
                    break;
                case 3:
                    // TOO_LARGE_FW
                    updateListener.onUpdateError(ERROR_FW_TOO_LARGE);
                    break;
                default:
                    break;
            }
        } else if (COM == keyAnsStatusKey) {
            // Any status answer cancels every pending retry before the transferring check, so even
            // a dropped answer stops the 2 s resend.
            handler.removeCallbacks(checkMachineStateTask);
            if (!transferring) {
                return;
            }
            Log.i("OTAUpdater", "keyAnsStatus length " + data.length);
            Log.i("OTAUpdater", "keyAnsStatus " + ByteUtils.toHexString(data, data.length));
            int len;
            byte[] bytes = data;
            // 设备状态 ---- 对应 DataMachineState 结构

            len = 2;// PID
            short PID = ByteUtils.LittleEndianUtils.readShort(bytes, off);
            off += len;

            len = 2;// VID
            short VID = ByteUtils.LittleEndianUtils.readShort(bytes, off);
            off += len;

            len = 4;// Version
            char[] version = ByteUtils.ByteStringUtils.readChars(bytes, off, len);
            off += len;

            len = 2;// dataPackageNum
            short dataPackageNum = ByteUtils.LittleEndianUtils.readShort(bytes, off);
            off += len;

            len = 1;// partId
            byte partId = bytes[off];
            off += len;

            len = 1;// dataPackageState
            byte dataPackageState = bytes[off];
            off += len;

            Log.i("OTAUpdater", "keyAnsStatus PID :" + PID + " VID :" + VID + " Version :" + String.valueOf(version) + " dataPackageNum :" + dataPackageNum + " of " + updateProcess.getPackageCount(partId) + " partId: " + partId + " dataPackageState: " + dataPackageState);

            switch (dataPackageState) {

                // Final state: clears transferring, resets the UpdateProcess and reports
                // completion; no further poll is sent.
                case 2:
                    Log.i("OTAUpdater", "PACKAGE_STATE_COMPLETE_AND_REBOOT ");
                    transferring = false;
                    updateProcess.reset();
                    updateListener.onUpdateComplete();
                    break;
                case 1:

                    // Reports the package the device says it received against the part's package
                    // count.
                    updateListener.onUpdateProgress(dataPackageNum, updateProcess.getPackageCount(partId));

                    // 设备收到包的编号，判断是否正确
                    if (dataPackageNum < (updateProcess.getPackageCount(partId) - 1)) {
                        Log.i("OTAUpdater", "correct " + dataPackageNum + "send next");
                        sendData(updateProcess.getPackageData(partId, (short) (dataPackageNum + 1)));
                        // Each send is followed by a status query, which also re-arms the 2 s
                        // retry.
                        checkMachineState();
                        break;
                    }
                    // 发送完当前包之后有温柔地询问一次当前设备状态
                    // 1，不是最后一个包，点亮继续发送下一包数据
                    // 2，是最后一个包，点亮发送finish


                    // 最后一包
                    if (updateProcess.isLastPart(partId)) {
                        // 当前升级的包已经完毕，等待后续的应答结果
                        Log.i("OTAUpdater", "last part ,send finish ");
                        // Finish is sent once for the last part, and the following status answer
                        // with state 2 completes the update.
                        finishUpdate();
                        checkMachineState();
                        break;
                    }
                    // 到这里，partId就是当前包的id，shake下一包，继续发送
                    transferring = false;
                    Log.i("OTAUpdater", "not last part,shake next part  ");
                    // Clearing transferring first lets the ready answer for the next part start
                    // polling again.
                    this.partId = updateProcess.getNextPartId(partId);
                    shakePart(this.partId);
                    break;
                case 0:
                    Log.i("OTAUpdater", "wrong " + dataPackageNum + "resend");
                    // 当前包，重发
                    sendData(updateProcess.getPackageData(partId, dataPackageNum));
                    checkMachineState();
                    break;
                case 3:
                    // 包数据校验错误
                    Log.i("OTAUpdater", "PACKAGE_STATE_ERROR_AND_RESET ");
                    // The transfer ends here, so starting again polls the status after the handshake.
                    transferring = false;
                    updateListener.onUpdateError(ERROR_PART_CHEKSUM_FAIL);

                    break;
                default:
                    break;
            }

        } else {
            Log.i("OTAUpdater", "handleCommand not ota");

        }
    }

    @Override
    public void onReceive(byte[] bytes) {
        // Entry point for raw bytes from the transport; everything runs on the caller's thread.
        parseReceiveData(bytes);
    }

    // 实时查询机器状态，约 2s 一次，收到状态应答后取消
    Runnable checkMachineStateTask = new Runnable() {
        @Override
        public void run() {
            checkMachineState();
        }
    };

    /**
     * 解析接收的 ota 数据，校验包头和命令后交给 handleCommand 处理
     */
    private void parseReceiveData(byte[] bytes) {
        Log.i("OTAUpdater", "onReceive " + ByteUtils.toHexString(bytes, bytes.length));
        // Stays empty when the packet has no payload, so handleCommand always gets a non-null
        // array.
        byte[] data = new byte[0];
        int off = 0;
        int len = 2;
        // The header is head 2 bytes big-endian, MAC 2, command 2 big-endian, length 2
        // little-endian, vendor 4 and reserved 4, which is 16 bytes; a packet with a bad head or
        // key is dropped silently.
        short HEAD = ByteUtils.ByteStringUtils.readShortBigEndian(bytes, off);
        if (!OtaPacketBuilder.isValidHead(HEAD)) {
            Log.i("OTAUpdater", "not ValidHead head" + HEAD);
            return;
        }
        off += len;

        // MAC，读取后不使用
        len = 2;
        ByteUtils.ByteStringUtils.readShortBigEndian(bytes, off);
        off += len;

        len = 2;
        short COM = ByteUtils.ByteStringUtils.readShortBigEndian(bytes, off);
        if (!OtaPacketBuilder.isValidKey(COM)) {
            Log.i("OTAUpdater", "not ValidKey key" + COM);
            return;
        }
        off += len;

        len = 2;

        // This length counts the 16-byte header too.
        short LENGTH = ByteUtils.LittleEndianUtils.readShort(bytes, off);
        off += len;

        len = 4;
        int vendorId = ByteUtils.LittleEndianUtils.readShort(bytes, off);
        off += len;

        len = 4;
        int RESERVED = ByteUtils.LittleEndianUtils.readShort(bytes, off);
        off += len;
        if (COM != 0x5100 && COM != 0x4100) {
            Log.v("OTAUpdater", "key:" + COM);
        }
        // 解析出真正有用的包数据
        LENGTH = (short) (LENGTH - 16);
        // A length of 28 gives 12 payload bytes copied from offset 16; a length of 16 or less
        // leaves the payload empty.
        if (LENGTH > 0) {
            data = new byte[LENGTH];

            for (int i = 0; i < data.length; i++) {
                data[i] = bytes[i + 16];
            }
        }
        // Any exception from parsing the payload ends the transfer and reports ERROR_UNKNOWN.
        try {
            handleCommand(COM, vendorId, RESERVED, data);
        } catch (Exception e) {
            e.printStackTrace();
            transferring = false;
            updateListener.onUpdateError(ERROR_UNKNOWN);
        }
    }

    private void createUpdateProcess(List<PartManager> partManagers) {
        updateProcess = new UpdateProcess(partManagers);
    }

    private void sendData(byte[] data) {
        // 发送传输包数据
        Log.i("OTAUpdater", "sendData " + ByteUtils.toHexString(data, data.length));
        sendListener.onSend(OtaPacketBuilder.buildPacket(sendDataKey, 0, 0, data));
    }

    /**
     * Sends the part's handshake data, then asks for the handshake status at once, so the answer
     * arrives through keyAnsShake.
     */
    private void shakePart(byte partId) {
        // 发送握手，并且立即询问一次状态
        sendShake(updateProcess.getShakeData(partId));
        checkShakeStatus();
    }

    private void sendShake(byte[] data) {
        Log.i("OTAUpdater", "shake " + ByteUtils.toHexString(data, data.length));
        Log.i("OTAUpdater", "shake all" + ByteUtils.toHexString(OtaPacketBuilder.buildPacket(shakeKey, 0, 0, data), OtaPacketBuilder.buildPacket(shakeKey, 0, 0, data).length));
        sendListener.onSend(OtaPacketBuilder.buildPacket(shakeKey, 0, 0, data));
    }

    private void requestFirmwareVersion() {
        Log.i("OTAUpdater", "checkFWVersion");
        sendListener.onSend(OtaPacketBuilder.buildPacket(checkVersionKey, 0, 0, null));
    }

    private void checkShakeStatus() {
        Log.i("OTAUpdater", "checkShakeStatus");
        sendListener.onSend(OtaPacketBuilder.buildPacket(checkShakeStatusKey, 0, 0, null));
    }

    /**
     * Schedules the retry before sending. The task calls this method again, so without an answer
     * the query is resent every 2 s. Each call posts one more copy, and removeCallbacks on an
     * answer clears all of them.
     */
    private void checkMachineState() {
        Log.i("OTAUpdater", "checkMachineState");
        handler.postDelayed(checkMachineStateTask, 2000);
        sendListener.onSend(OtaPacketBuilder.buildPacket(checkMachineStateKey, 0, 0, null));
    }

    private void finishUpdate() {
        Log.i("OTAUpdater", "finishUpdate");
        sendListener.onSend(OtaPacketBuilder.buildPacket(finishUpdateKey, 0, 0, null));
    }

    private void sendConfirmReboot() {

        sendListener.onSend(OtaPacketBuilder.buildPacket(confirmRebootKey, 0, 0, null));
    }

    private void sendResetMachine() {
        sendListener.onSend(OtaPacketBuilder.buildPacket(resetMachineKey, 0, 0, null));
    }

    private void sendVram(byte[] data) {

        sendListener.onSend(OtaPacketBuilder.buildPacket(updateVramKey, 0, 0, data));
    }

    /**
     * Cancels pending status retries; until this or a status answer runs, the Handler keeps
     * resending the query.
     */
    public void release() {
        handler.removeCallbacks(checkMachineStateTask);
    }
}
