/*
 * RecyclerView adapter for the home device list. Each row shows the model's name with its fixed
 * device type, its Wi-Fi id, a thumbnail and its link status, and BLE devices (connectType 1) also
 * get an enable switch. Binding installs a status callback on the model so BLE connection changes
 * redraw the row. The switch flips isDisable between "0" and "1", passes it to syncSandboxData and
 * disconnects or reconnects the peripheral. Tapping a row puts that single model into
 * HJDataManager's shared panel state and opens the CT30, CT40 or CT50 screen for device type "03",
 * "04" or "05".
 */
package com.prinotia.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.R;
import com.prinotia.hjlights.CT30Activity;
import com.prinotia.hjlights.CT40Activity;
import com.prinotia.hjlights.CT50Activity;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.BleManager;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class CTRecyclerAdapter extends RecyclerView.Adapter<CTRecyclerAdapter.CTViewHolder> {

    private Context context;
    private List<BindDeviceModel> mList;

    public class CTViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbIv;
        public ImageView deviceImg;
        public TextView nameTv;
        public TextView idTv;
        public ImageView switchIv;
        public TextView switchTv;

        public TextView linkStatusTv;

        public CTViewHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.vh_home_name_tv);
            switchTv = itemView.findViewById(R.id.vh_home_switch_tv);
            switchIv = itemView.findViewById(R.id.vh_home_switch_iv);
            // thumbIv and deviceImg are looked up by the same id, so both refer to one view;
            // binding sets its image through deviceImg.
            thumbIv = itemView.findViewById(R.id.vh_home_iv);
            idTv = itemView.findViewById(R.id.vh_home_id_tv);
            linkStatusTv = itemView.findViewById(R.id.vh_home_state_tv);
            deviceImg = itemView.findViewById(R.id.vh_home_iv);
        }

        /**
         * true shows the off text and image, false the on ones; this reflects the isDisable flag,
         * not the link state.
         */
        public void initSwitchStatus(boolean isDisable) {

            if (isDisable) {
                switchTv.setText(LanUtils.ybWord(R.string.R1218_SWITCH_OFF));
                switchIv.setImageResource(R.drawable.swith_off);
            } else {
                switchTv.setText(LanUtils.ybWord(R.string.R1218_SWITCH_ON_CP));
                switchIv.setImageResource(R.drawable.swith_on);
            }
        }

        /**
         * Callers pass !isConnected for BLE and onlineStatus == 0 for Wi-Fi. A disabled BLE device
         * always reads as unconnected.
         */
        public void initLinkStatusTv(boolean isOffline, boolean isBleMode, boolean isDisable) {
            if (isBleMode) {
                if (isDisable) {
                    linkStatusTv.setVisibility(View.VISIBLE);
                    linkStatusTv.setText("·" + LanUtils.ybWord(R.string.R1218_UNCONNECTED));
                } else if (isOffline) {
                    linkStatusTv.setVisibility(View.VISIBLE);
                    linkStatusTv.setText("·" + LanUtils.ybWord(R.string.R1218_UNCONNECTED));
                } else {
                    linkStatusTv.setVisibility(View.VISIBLE);
                    linkStatusTv.setText("·" + LanUtils.ybWord(R.string.R1218_BLE_ON));
                }
            } else {
                // Wi-Fi rows ignore isDisable and show only online or offline text.
                if (isOffline) {
                    linkStatusTv.setVisibility(View.VISIBLE);
                    linkStatusTv.setText("·" + LanUtils.ybWord(R.string.R1218_WIFI_OFF));
                } else {
                    linkStatusTv.setVisibility(View.VISIBLE);
                    linkStatusTv.setText("·" + LanUtils.ybWord(R.string.R1218_WIFI_ON));
                }
            }
        }
    }

    public CTRecyclerAdapter(List<BindDeviceModel> list, Context context) {
        this.mList = list;
        this.context =  context;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public CTViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_home_device,parent,false);
        CTViewHolder holder = new CTViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(CTViewHolder holder, int position) {
        final BindDeviceModel model = mList.get(position);
        // Example: laterName "Desk" with fixed type "X" gives "Desk(X)".
        String name = StrUtil.safeStr(model.laterName) + "(" + StrUtil.safeStr(model.getFixDeviceType()) + ")";
        holder.nameTv.setText(StrUtil.safeStr(name));
        holder.idTv.setText(StrUtil.safeStr(model.getWifiID()));
        holder.deviceImg.setImageResource(model.getImgThumbResId());

        // Only connectType 1 counts as BLE; any other value is handled as a Wi-Fi device.
        boolean isBle = StrUtil.safeInt(model.connectType) == 1;

        // Only BLE rows show the switch; INVISIBLE keeps its space in the layout.
        holder.switchIv.setVisibility(isBle ? View.VISIBLE : View.INVISIBLE);
        holder.switchTv.setVisibility(isBle ? View.VISIBLE : View.INVISIBLE);
        if (isBle) {
            boolean isDisable = StrUtil.safeInt(model.isDisable) == 1;
            // BLE link text comes from BleManager's current connection state for the peripheral,
            // combined with the disable flag.
            holder.initLinkStatusTv(!BleManager.isConnected(model.peripheral), true, isDisable);
            holder.initSwitchStatus(isDisable);
        } else {
            // onlineStatus 0 reads as offline and any other value as online; isDisable is not
            // consulted for Wi-Fi rows.
            holder.initLinkStatusTv(StrUtil.safeInt(model.onlineStatus) == 0, false, false);
        }

        // Replaced on each bind, so status updates go to the holder now showing this model. Only
        // the last bound holder receives them, and only while it still shows this model.
        holder.itemView.setTag(model);
        model.statusCallback = new BindDeviceModel.DeviceStatusCallback() {

            @Override
            public void onBleConnectChange(Boolean isConnect) {
                // Compares by identity, so a holder rebound to another model ignores this model's
                // updates.
                if (holder.itemView.getTag() != model) return;
                // Passes isDisable as false, so a connection change shows connected or unconnected
                // text from isConnect alone, even for a disabled device.
                holder.initLinkStatusTv(!isConnect, true, false);
            }

            @Override
            public void onBleWriteCharacterFind() {

            }
        };


        holder.switchIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: "0" becomes "1", while "1" or any other string becomes "0".
                model.isDisable = model.isDisable.equals("0") ? "1":"0";
                model.syncSandboxData();
                boolean isDisable = StrUtil.safeInt(model.isDisable) == 1;
                holder.initSwitchStatus(isDisable);

                // Without a peripheral only the flag and the switch change, and no connect or
                // disconnect call is made.
                if (model.peripheral != null) {
                    if (isDisable) { model.ble_disConnectDevice(); }
                    else {  model.ble_connectDevice();  }
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh one-item list, so the panel screens act on this model alone.
                List<BindDeviceModel> models = new ArrayList<BindDeviceModel>();
                models.add(model);
                // 单灯模式
                HJDataManager.getShared().panelIsGroup = false;
                // These three shared fields are set before launching, so the opened screen reads
                // single-light state with no group model.
                HJDataManager.getShared().panelModels = models;
                HJDataManager.getShared().panelGModel = null;
                // CT单灯设备
                String devType = model.getDeviceType();
                // Device types other than "03", "04" and "05" still update the panel state but
                // open no screen.
                if (devType.equals("03")) {
                    CT30Activity.launch(v.getContext());
                } else if (devType.equals("04")) {
                    CT40Activity.launch(v.getContext());
                } else if (devType.equals("05")) {
                    CT50Activity.launch(v.getContext());
                }
            }
        });
    }

    public void addData(int position) {
        // Inserts an empty BindDeviceModel; position must be between 0 and the size.
        mList.add(position, new BindDeviceModel());
        notifyItemInserted(position);
    }

    public void removeData(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
    }

    public void clearALL() {
        mList.clear();
        notifyDataSetChanged();
    }

    public void updateData(List<BindDeviceModel> list) {
        // Swaps in the caller's list reference without copying it, and later mutators act on this
        // new list.
        mList = list;
        notifyDataSetChanged();
    }
}
