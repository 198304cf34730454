/*
 * Binds a list of Bluetooth devices, each paired with an int status code, to RecyclerView rows.
 * Each row shows the device name (or its address when there is no name), a status text and a state
 * icon. Each row stores its adapter position in the tags of the row and the state button at bind
 * time. Click handlers read that position back and pass it to whichever of the two listeners is
 * set. The adapter keeps a reference to the caller's list, so the caller changes entries there and
 * notifies the adapter.
 */
package com.actions.earphonesports.widget;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actions.earphonesports.R;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {
    private List<BluetoothDeviceEntry> mDeviceList;
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private OnBluetoothStateButtonClickListener mOnStateButtonClickListener;

    public DeviceListAdapter(Context context, List<BluetoothDeviceEntry> deviceList) {
        mDeviceList = deviceList;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bluetoothdevice_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The position is stored at bind time and read back on click. A rebind therefore updates
        // the position the listener receives.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is looked up when the click happens, so it may be set after rows
                // are bound. Clicks do nothing while it is null.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, (int) v.getTag());
                }
            }
        });
        holder.stateButton.setTag(position);
        holder.stateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnStateButtonClickListener != null) {
                    mOnStateButtonClickListener.onButtonClick(v, (int) v.getTag());
                }
            }
        });
        BluetoothDeviceEntry entry = mDeviceList.get(position);
        // A null or empty name falls back to the hardware address, so the row is never blank.
        if (entry.device.getName() != null && !entry.device.getName().isEmpty()) {
            holder.bluetoothDeviceName.setText(entry.device.getName());
        } else {
            holder.bluetoothDeviceName.setText(entry.device.getAddress());
        }
        // Codes 1, 2 and 12 all show "connecting", 3 shows "disconnect", 5 shows "pairing" and 11
        // shows "connected". Any other code leaves the text view unchanged.
        switch (entry.status) {
            case 1:
                holder.bluetoothDeviceState.setText(R.string.fragment_connect_device_state_connecting);
                break;
            case 2:
                holder.bluetoothDeviceState.setText(R.string.fragment_connect_device_state_connecting);
                break;
            case 3:
                holder.bluetoothDeviceState.setText(R.string.fragment_connect_device_state_disconnect);
                break;
            case 5:
                holder.bluetoothDeviceState.setText(R.string.fragment_connect_device_state_pairing);
                break;
            case 11:
                holder.bluetoothDeviceState.setText(R.string.fragment_connect_device_state_connected);
                break;
            case 12:
                holder.bluetoothDeviceState.setText(R.string.fragment_connect_device_state_connecting);
                break;
            default:
                break;
        }

        // Only status 11 gets the active Bluetooth icon; every other code, including unlisted
        // ones, shows the dimmed one.
        if (entry.status == 11) {
            holder.stateButton.setImageResource(R.mipmap.ico_bluetooth);
        } else {
            holder.stateButton.setImageResource(R.mipmap.ico_bluetooth_d);
        }
    }

    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }

    /**
     * Sets both listeners in one call. Passing null for either turns that kind of click off.
     */
    public void setOnItemClickListener(OnItemClickListener listener,
                                       OnBluetoothStateButtonClickListener stateButtonClickListener) {
        mOnItemClickListener = listener;
        mOnStateButtonClickListener = stateButtonClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView stateImage;
        private TextView bluetoothDeviceName;
        private TextView bluetoothDeviceState;
        private ImageButton stateButton;

        public ViewHolder(View itemView) {
            super(itemView);
            stateImage = (ImageView) itemView.findViewById(R.id.bluetoothImageView);
            bluetoothDeviceName = (TextView) itemView.findViewById(R.id.bluetoothDeviceName);
            bluetoothDeviceState = (TextView) itemView.findViewById(R.id.bluetoothDeviceState);
            stateButton = (ImageButton) itemView.findViewById(R.id.stateImageButton);
        }
    }

    /**
     * Status is a public mutable field. The caller can update it in place and then rebind the row.
     */
    public static class BluetoothDeviceEntry {
        public int status;
        public BluetoothDevice device;

        public BluetoothDeviceEntry(BluetoothDevice device, int status) {
            this.status = status;
            this.device = device;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof BluetoothDeviceEntry) {
                BluetoothDeviceEntry entry = (BluetoothDeviceEntry) o;
                return this.device.equals(entry.device);
            }
            return false;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnBluetoothStateButtonClickListener {
        void onButtonClick(View view, int position);
    }
}
