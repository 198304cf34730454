/*
 * Lists Bluetooth devices and lets the user connect, disconnect or open the sport screen. While
 * resumed, the fragment registers a discovery listener on the host's IBluzDevice and starts
 * discovery. A discovery start rebuilds mDeviceList from the currently connected device, onFound
 * appends new named devices, and connection-state callbacks update or add rows and may retry the
 * connection. mDeviceList is shared with DeviceListAdapter, so each change is followed by an
 * adapter notification for the same index. A Handler re-runs discovery one second after a
 * disconnect, and the progress and settings dialogs are kept in fields so lifecycle methods can
 * dismiss them.
 */
package com.actions.earphonesports.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actions.earphonesports.R;
import com.actions.earphonesports.app.MainActivity;
import com.actions.earphonesports.widget.DeviceListAdapter;
import com.actions.ibluz.factory.IBluzDevice;

import java.util.ArrayList;
import java.util.List;

public class ConnectFragment extends BaseFragment{

    private static final String TAG = ConnectFragment.class.getSimpleName();

    private MainActivity mMainActivity;
    private AlertDialog mAlertDialog;
    private RecyclerView recyclerView;
    /**
     * Created once in onCreate and handed to each new adapter in onCreateView, so rows survive a
     * view rebuild; listener callbacks index into it directly.
     */
    private List<DeviceListAdapter.BluetoothDeviceEntry> mDeviceList;
    private DeviceListAdapter mDeviceListAdapter;
    private ProgressDialog mProgressDialog;

    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 0;
    /**
     * Shared by all devices and reset only when it reaches MAX_RECONNECT_TIMES; a success does not
     * clear it.
     */
    private int mReconnectTimes = 0;
    private static final int MAX_RECONNECT_TIMES = 5;

    private static final int MESSAGE_START_DISCOVERY = 1;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The host must be a MainActivity; any other activity fails this cast.
        mMainActivity = (MainActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mDeviceList = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        setHasOptionsMenu(true);
        // setHasOptionsMenu makes onCreateOptionsMenu run, which adds the refresh item.
        mMainActivity.showVolumeBar(false);

        final View rootView = inflater.inflate(
                R.layout.fragment_connect_layout, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        mDeviceListAdapter = new DeviceListAdapter(mMainActivity, mDeviceList);

        mDeviceListAdapter.setOnItemClickListener(mOnDeviceClickListener, mStateButtonClick);
        recyclerView.setAdapter(mDeviceListAdapter);

        return rootView;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        mMainActivity.setTitle(R.string.fragment_connect_title);

        /* change toolbar */
        mMainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mMainActivity.getToolBar().setNavigationOnClickListener(null);
        mMainActivity.getToolBar().setNavigationIcon(null);
    }

    private IBluzDevice.OnDiscoveryListener mOnDiscoveryListener = new IBluzDevice.OnDiscoveryListener(){

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, int state){
            Log.d(TAG, "onConnectionStateChanged:" + state);
            Log.d(TAG, "device:" + device);
            if(device != null){
                Log.d(TAG, "device name:"+device.getName());
                // Every state change of a non-null device cancels a pending rediscovery, so a
                // rediscovery is only rescheduled when state 3 is the latest state reported.
                mHandler.removeMessages(MESSAGE_START_DISCOVERY);
                DeviceListAdapter.BluetoothDeviceEntry entry = new DeviceListAdapter.BluetoothDeviceEntry(device, state);
                //连接失败
                if(state == 4){
                    // Shows status 3, the status onFound gives found devices, while retrying; once
                    // retries are used up, the settings dialog and a toast appear.
                    entry.status = 3;
                    if(!reconnect(device)){
                        showSetting();
                        Toast.makeText(mMainActivity, R.string.fragment_connect_message_connect_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                //数据通道连接失败
                if(state == 14){
                    // Shows status 1 (the status initDeviceList gives an A2DP-only connection)
                    // while retrying, and falls back to 3 with a toast once retries are used up.
                    entry.status = 1;
                    if(!reconnect(device)){
                        entry.status = 3;
                        Toast.makeText(mMainActivity, R.string.fragment_connect_message_connect_data_fail, Toast.LENGTH_SHORT).show();
                    }
                }


                // contains and indexOf use the entry's equals, so a matching row is replaced in
                // place and notified as changed; otherwise the entry is appended and notified as
                // inserted.
                if(mDeviceList.contains(entry)){
                    int i = mDeviceList.indexOf(entry);
                    Log.d(TAG, "change position:"+i);
                    mDeviceList.set(i, entry);
                    mDeviceListAdapter.notifyItemChanged(i);
                }else{
                    mDeviceList.add(entry);
                    mDeviceListAdapter.notifyItemInserted(mDeviceList.size() - 1);
                }

                //断开后延时重新搜索
                if(state == 3
                        && mMainActivity.getBluzDevice() != null
                        && mMainActivity.getBluzDevice().isEnabled()){
                    // Example: the device drops with state 3 while the adapter is enabled; 1000 ms
                    // later handleMessage calls startDiscovery again.
                    mHandler.sendEmptyMessageDelayed(MESSAGE_START_DISCOVERY, 1000);
                }
            }

        }
        @Override
        public void onDiscoveryStarted(){
            Log.d(TAG, "onDiscoveryStarted");
            // Each discovery start replaces any open spinner, then cuts the list back to at most
            // the connected device; found devices are appended later by onFound.
            showProgressDialog();
            //清空现有设备列表
            mDeviceList.clear();
            //加入当前已连接的设备
            initDeviceList();
            mDeviceListAdapter.notifyDataSetChanged();
        }
        @Override
        public void onDiscoveryFinished(){
            Log.d(TAG, "onDiscoveryFinished");
            dismissProgressDialog();
        }
        @Override
        public void onFound(BluetoothDevice device){
            // New devices start with status 3 and are skipped when nameless or when an equal entry
            // is already listed, so a device seeded by initDeviceList is not added twice if its
            // entry compares equal.
            if(device != null){
                Log.d(TAG, "onFound name:"+device.getName() + "  address:"+device.getAddress());
                DeviceListAdapter.BluetoothDeviceEntry entry = new DeviceListAdapter.BluetoothDeviceEntry(device, 3);
                if(device != null){
                    if(mDeviceList.indexOf(entry) == -1 && device.getName() != null){
                        mDeviceList.add(entry);
                        mDeviceListAdapter.notifyItemInserted(mDeviceList.size() - 1);
                    }
                }
            }
        }
    };

    /**
     * Seeds the list with at most one entry: the connected device with status 11, or, if there is
     * none, the A2DP-connected device with status 1. getBluzDevice() must not be null here.
     */
    private void initDeviceList(){
        mDeviceList.clear();
        BluetoothDevice connectDevice = mMainActivity.getBluzDevice().getConnectedDevice();
        if (connectDevice!=null){
            Log.d(TAG, "connect device:" + connectDevice.getName()
                    + "  address:"+ connectDevice.getAddress());
            mDeviceList.add(new DeviceListAdapter.BluetoothDeviceEntry(connectDevice, 11));
        }else{
            connectDevice = mMainActivity.getBluzDevice().getConnectedA2dpDevice();
            if(connectDevice != null){
                Log.d(TAG, "connect a2dp device:" + connectDevice.getName()
                        + "  address:"+ connectDevice.getAddress());

                mDeviceList.add(new DeviceListAdapter.BluetoothDeviceEntry(connectDevice, 1));

            }
        }
    }


    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // The listener is only registered when the adapter is enabled; otherwise the system enable
        // dialog is started and its result arrives in onActivityResult.
        if(mMainActivity.getBluzDevice().isEnabled()){
            mMainActivity.getBluzDevice().setOnDiscoveryListener(mOnDiscoveryListener);
            Log.d(TAG, "onResume startDiscovery()");
            mMainActivity.getBluzDevice().startDiscovery();
        }else{
            Log.d(TAG, "request Bluetooth open");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_CODE_ENABLE_BLUETOOTH);

        }

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Registered again in onResume, so a screen left behind gets no discovery or state callbacks.
        mMainActivity.getBluzDevice().setOnDiscoveryListener(null);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        dismissProgressDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // Only a cancelled enable request leaves the screen. If Bluetooth was turned on, the later
        // onResume sees it enabled and starts discovery.
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH
                && resultCode != mMainActivity.RESULT_OK && resultCode == mMainActivity.RESULT_CANCELED) {
            mMainActivity.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Dropping the pending message stops the Handler from starting discovery after the
        // fragment is gone.
        mHandler.removeMessages(MESSAGE_START_DISCOVERY);
        dismissProgressDialog();
        dismissDialogShowSetting();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_device_list, menu);
        MenuItem item = menu.findItem(R.id.action_refresh);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returns true, consuming the click, only when a discovery was started; with the
                // adapter off the click falls through to normal menu handling.
                boolean r = false;
                if (mMainActivity.getBluzDevice().isEnabled()) {
                    Log.d(TAG, "onMenuItemClick startDiscovery");
                    mMainActivity.getBluzDevice().startDiscovery();
                    r = true;
                }
                return r;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns whether a retry was issued. Example: five failures call retry and raise the counter
     * to 5; the sixth resets it to 0 and returns false, so callers show the failure messages.
     */
    private boolean reconnect(BluetoothDevice device) {
        Log.d(TAG, "reconnect:" + device);
        boolean result = true;

        // On these models the device is disconnected and true is returned, so no dialog or toast
        // appears and the counter is left unchanged.
        if(Build.MODEL.contains("Lenovo S939") || Build.MODEL.contains("Lenovo S898t+")){
            //这些机型直接断开，不重试
            mMainActivity.getBluzDevice().disconnect(device);
        }else{
            if (mReconnectTimes < MAX_RECONNECT_TIMES) {
                mMainActivity.getBluzDevice().retry(device);
                mReconnectTimes++;
                result = true;
            } else {
                mReconnectTimes = 0;
                result = false;
            }
        }

        return result;
    }

    private DeviceListAdapter.OnItemClickListener mOnDeviceClickListener = new DeviceListAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(View view, final int position) {
            // Status 11 opens the sport screen; any other status starts a connection, whose
            // outcome comes back through onConnectionStateChanged.
            final DeviceListAdapter.BluetoothDeviceEntry entry = mDeviceList.get(position);
            if(entry.status == 11){
                //已连接则进入运动界面
                mMainActivity.replaceFragment(FragmentFactory.FRAGMENT_SPORT, true);
            }else{
                mMainActivity.getBluzDevice().connect(entry.device);
            }
        }
    };

    private DeviceListAdapter.OnBluetoothStateButtonClickListener mStateButtonClick = new DeviceListAdapter.OnBluetoothStateButtonClickListener() {


        @Override
        public void onButtonClick(View view, int Position) {
            // Only rows with status 11 react; the disconnect runs after the user confirms with OK,
            // and cancel does nothing.
            final DeviceListAdapter.BluetoothDeviceEntry entry = mDeviceList.get(Position);
            //已连接时确认后断开
            if (entry.status == 11) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.disconnect_dialog_title);
                builder.setMessage(R.string.disconnect_dialog_msg);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mMainActivity.getBluzDevice().disconnect(entry.device);
                            }

                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                builder.create().show();
            }

        }
    };

    /**
     * Handles only MESSAGE_START_DISCOVERY, and re-checks that the adapter exists and is enabled
     * at delivery time, since Bluetooth may have been turned off during the delay.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MESSAGE_START_DISCOVERY
                    && mMainActivity.getBluzDevice() != null
                    && mMainActivity.getBluzDevice().isEnabled()){
                mMainActivity.getBluzDevice().startDiscovery();
            }
        }
    };

    private void showProgressDialog() {
        Log.d(TAG, "showProgressDialog");
        // Dismissing the old spinner first keeps repeated discovery starts from stacking dialogs.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(mMainActivity, R.style.MyTheme);
        // Cancelling only hides the spinner and logs; discovery itself keeps running.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "onCancel");
            }
        });
        mProgressDialog.setMessage(null);
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }



    /**
     * Not cancelable, so the user must pick a button. The dialog is kept in mAlertDialog so either
     * button or onDestroy can dismiss it.
     */
    private void showSetting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
        builder.setTitle(R.string.dialog_title_info);
        builder.setMessage(R.string.dialog_show_setting_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_show_setting_positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialogShowSetting();
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        // NEW_TASK starts the system Bluetooth settings screen as a separate task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialogShowSetting();
                    }
                });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private void dismissDialogShowSetting() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

}
