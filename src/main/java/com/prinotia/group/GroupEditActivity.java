/*
 * Lets the user create a new group or edit an existing one by choosing a name, a connection kind
 * (Wi-Fi or Bluetooth), a device type code and member devices. The screen is in edit mode when
 * HJDataManager holds a panel group model, and that model's saved values then replace the
 * defaults. Each change of connection or type refilters the Wi-Fi or Bluetooth device list into
 * mItems and hands it to GroupMemberAdapter, whose row taps flip isSelected on the same device
 * objects. Confirm packs the checked visible devices into a JSON member array and adds or updates
 * the group remotely, while delete removes it and returns to the main screen.
 */
package com.prinotia.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.hjlights.ABMainActivity;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.BleManager;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;
import com.prinotia.view.nav.ToolConfirmDialog;
import com.prinotia.view.nav.ToolInputDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupEditActivity extends BaseActivity {
    private static final String TAG = GroupEditActivity.class.getSimpleName();

    /**
     * Starts this screen from any Context; FLAG_ACTIVITY_NEW_TASK is what Android requires when
     * the caller is not itself an Activity.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, GroupEditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //UI part
    private TextView navTitleTv;
    private TextView navEditTv;
    private TextView headTv1;
    private TextView headTv2;
    private TextView headTv3;
    private TextView headTv4;
    private TextView inputNameTv;
    private GroupBtn linkWifiBtn;
    private GroupBtn linkBleBtn;
    private GroupBtn type30Btn;
    private GroupBtn type40Btn;
    private GroupBtn type50Btn;
    private TextView rmBtn;
    private Button mainBtn;
    private RelativeLayout loadingRl;

    //Para
    private List<BindDeviceModel> mItems;
    /**
     * True when a group was handed over from HJDataManager; decides the title, whether the delete
     * entry shows, whether selections are seeded and whether confirm adds or updates.
     */
    private boolean isEdit;
    private GroupModel passModel;
    /**
     * Connection filter: true lists wifiItems and false lists bleItems; saved as group_link_type
     * "0" or "1".
     */
    private boolean paraIsWifi;
    /**
     * Device type code the list is filtered on; updateListData lets only "03", "04" or "05" stand.
     */
    private String paraType;

    //Adapter
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private GroupMemberAdapter mAdapter;

    //Data
    private List<BindDeviceModel> wifiItems;
    private List<BindDeviceModel> bleItems;
    /**
     * Devices whose isSelected has already been reset and seeded during this screen's life, so
     * later refilters keep what the user toggled.
     */
    private List<BindDeviceModel> haveCheckSelectItems = new ArrayList<>();

    /**
     * The order matters: views must exist before the adapter is set, checkInitLastValue must run
     * after initDefaultValue so saved values override the default highlights, and updateListData
     * needs both the adapter and the restored filters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_edit);

        initData();
        findView();
        initRecyclerView();
        initNavView();
        initDefaultValue();
        checkInitLastValue();
        updateListData();
    }

    /**
     * Header and button labels are set again on every resume from LanUtils.ybWord.
     */
    @Override
    protected void onResume() {
        super.onResume();

        headTv1.setText(LanUtils.ybWord(R.string.R1218_GROUP_NAME));
        headTv2.setText(LanUtils.ybWord(R.string.R1218_SELECT_CONNECTION));
        headTv3.setText(LanUtils.ybWord(R.string.R1218_PLEASE_SELECT));
        headTv4.setText(LanUtils.ybWord(R.string.R1218_PLEASE_SELECT_CP));
        rmBtn.setText(LanUtils.ybWord(R.string.R1218_REMOVE));
        mainBtn.setText(LanUtils.ybWord(R.string.R1218_CONFIRM));
    }

    /**
     * Defaults of Wi-Fi and "03" match the buttons initDefaultValue highlights, so add mode starts
     * consistent.
     */
    private void initData() {
        passModel = HJDataManager.getShared().panelGModel;
        isEdit = passModel != null;

        //Default
        paraIsWifi = true;
        paraType = "03";

        //List
        mItems = new ArrayList<>();
        wifiItems = HJDataManager.getShared().homeWifiItems;
        // If reading the Bluetooth list throws, an empty list is used so the Bluetooth filter just
        // shows no devices.
        try {
            bleItems = BleManager.getShared().hj_getLatestHomeArr();
        } catch (JSONException e) {
            e.printStackTrace();
            bleItems = new ArrayList<>();
        }
    }

    private void findView() {
        this.navTitleTv = this.findViewById(R.id.ge_title_tv);
        this.navEditTv = this.findViewById(R.id.ge_edit_tv);
        this.inputNameTv = this.findViewById(R.id.ge_name_value_tv);
        this.linkWifiBtn = this.findViewById(R.id.ge_btn_wifi);
        this.linkBleBtn = this.findViewById(R.id.ge_btn_ble);
        this.type30Btn = this.findViewById(R.id.ge_btn_30);
        this.type40Btn = this.findViewById(R.id.ge_btn_40);
        this.type50Btn = this.findViewById(R.id.ge_btn_50);

        this.headTv1 = this.findViewById(R.id.ge_name_key_tv);
        this.headTv2 = this.findViewById(R.id.ge_header_link_tv);
        this.headTv3 = this.findViewById(R.id.ge_header_type_tv);
        this.headTv4 = this.findViewById(R.id.ge_header_last_tv);

        this.rmBtn = this.findViewById(R.id.ge_edit_tv);
        this.mainBtn = this.findViewById(R.id.ge_main_btn);
        this.mRecyclerView = this.findViewById(R.id.ge_recycle_view);
        this.loadingRl = this.findViewById(R.id.ge_progress_circular);
    }

    private void initRecyclerView() {
        // A grid with a span of 1 behaves as a single vertical column.
        mLayoutManager = new GridLayoutManager(GroupEditActivity.this, 1, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new GroupMemberAdapter(R.layout.vh_group_member);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void initNavView() {
        navTitleTv.setText(LanUtils.ybWord(isEdit ? R.string.R1218_EDIT_GROUP : R.string.R1218_ADD_GROUP));
        navEditTv.setVisibility(isEdit ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Labels and initial highlights for the connection and type buttons; the three type buttons
     * stand for codes "03", "04" and "05".
     */
    private void initDefaultValue() {
        this.linkWifiBtn.fillTextData("Wi-Fi", true);
        this.linkBleBtn.fillTextData(LanUtils.ybWord(R.string.R1218_BLUETOOTH), false);
        this.type30Btn.fillTextData("0030", true);
        this.type40Btn.fillTextData("0040", false);
        this.type50Btn.fillTextData("0050", false);
    }

    private void checkInitLastValue() {
        if (passModel != null) {
            this.inputNameTv.setText(passModel.group_name);

            //A. link type
            paraIsWifi = StrUtil.safeInt(passModel.group_link_type) == 0;
            this.linkWifiBtn.setIsSelected(paraIsWifi);
            this.linkBleBtn.setIsSelected(!paraIsWifi);

            //B. device type
            paraType = StrUtil.safeStr(passModel.group_device_type);
            this.type30Btn.setIsSelected(false);
            this.type40Btn.setIsSelected(false);
            this.type50Btn.setIsSelected(false);
            GroupBtn targetBtn;
            if (paraType.equals("04")) {
                targetBtn = type40Btn;
            } else if (paraType.equals("05")) {
                targetBtn = type50Btn;
            } else targetBtn = type30Btn;
            targetBtn.setIsSelected(true);
        }
    }

    private void updateListData() {
        //A. link type
        mItems.clear();
        // The filter runs over the shared device objects themselves, so isSelected set here or by
        // the adapter stays on them across filter switches.
        List<BindDeviceModel> targetSource = paraIsWifi ? wifiItems : bleItems;

        //B. 检查 paraType 的有效性(目前只允许3个值)
        List<String> checkValid = Arrays.asList("03", "04", "05");
        if (!checkValid.contains(paraType)) {
            paraType = "03";
            LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 修正参数");
        }

        //C. device type
        for (BindDeviceModel device : targetSource) {
            if (device.getDeviceType().equals(paraType)) {
                // A device's first showing on this screen clears its flag (an earlier visit may
                // have left it set) and seeds it from the group's saved members. Later filter
                // switches keep whatever the user toggled.
                if (!haveCheckSelectItems.contains(device)) {
                    device.isSelected = false;//首次运行强制 isSelected=false
                    checkModelSelectStatus(device);
                    haveCheckSelectItems.add(device);
                }
                mItems.add(device);
            }
        }

        // The adapter receives mItems itself, so the rows and the save step in actionMainBtn look
        // at the same devices.
        mAdapter.updateListDate(mItems);
    }

    /**
     * Marks a device selected when its Wi-Fi id matches any device_wifi_id in the saved member
     * array; in add mode, or with no member array, nothing is marked.
     */
    private void checkModelSelectStatus(BindDeviceModel deviceModel) {
        if (!isEdit || passModel.group_member == null) {
            return;
        }
        JSONArray temArr = passModel.group_member;
        for (int ii = 0; ii < temArr.length(); ii++) {
            JSONObject tempJson = temArr.optJSONObject(ii);
            if (tempJson != null) {
                // optString yields an empty string when the key is missing, so such entries are
                // compared as empty.
                String tempStr = tempJson.optString("device_wifi_id");
                if (tempStr.equals(deviceModel.getWifiID())) {
                    deviceModel.isSelected = true;
                    break;
                }
            }
        }
    }

    //======================== Action ========================

    public void actionGoInput(View view) {
        // The entered text replaces the shown group name; cancelling leaves the old name.
        ToolInputDialog tDialog = new ToolInputDialog(GroupEditActivity.this
                , false
                , LanUtils.ybWord(R.string.R1218_GROUP_NAME)
                , LanUtils.ybWord(R.string.R1218_CANCEL)
                , LanUtils.ybWord(R.string.R1218_CONFIRM));
        tDialog.showDialog(new ToolInputDialog.ToolInputCallback() {
            @Override
            public void onInputFinish(String text) {
                inputNameTv.setText(text);
            }
        });
    }

    /**
     * Clears both connection buttons, highlights the tapped one and refilters; the tapped view
     * must be a GroupBtn, and any id other than the Wi-Fi button means Bluetooth.
     */
    public void actionTouchLink(View view) {
        this.linkWifiBtn.setIsSelected(false);
        this.linkBleBtn.setIsSelected(false);

        GroupBtn currentBtn = (GroupBtn) view;
        currentBtn.setIsSelected(true);
        paraIsWifi = view.getId() == R.id.ge_btn_wifi;
        updateListData();
    }

    /**
     * Maps the tapped button to its code, with anything other than the 0040 or 0050 button falling
     * back to "03", then refilters.
     */
    public void actionTouchDevice(View view) {
        this.type30Btn.setIsSelected(false);
        this.type40Btn.setIsSelected(false);
        this.type50Btn.setIsSelected(false);

        GroupBtn currentBtn = (GroupBtn) view;
        currentBtn.setIsSelected(true);
        paraType = "03";
        if (view.getId() == R.id.ge_btn_40) {
            paraType = "04";
        } else if (view.getId() == R.id.ge_btn_50) {
            paraType = "05";
        }
        updateListData();
    }

    public void actionTouchBackBtn(View view) {
        finish();
    }

    /**
     * Deletion only starts after the user confirms in the dialog.
     */
    public void actionTouchNavDeleteBtn(View view) {
        //Dialog 询问是否删除
        ToolConfirmDialog mDialog = new ToolConfirmDialog(this
                , true
                , LanUtils.ybWord(R.string.R1218_REMOVE)
                , ""
                , LanUtils.ybWord(R.string.R1218_CANCEL)
                , LanUtils.ybWord(R.string.R1218_CONFIRM));
        mDialog.showDialog(new ToolConfirmDialog.ToolConfirmCallback() {
            @Override
            public void onConfirmFinish(boolean isOK) {
                if (isOK) {
                    justDelete();
                }
            }
        });
    }

    /**
     * Shows the spinner during the remote removal; on failure it is hidden and the screen stays
     * open.
     */
    private void justDelete() {
        loadingRl.setVisibility(View.VISIBLE);
        // On success the refresh flag tells the group list to reload before this screen returns to
        // the main activity.
        passModel.rmToRemote(new GroupModel.GroupModelCallback() {
            @Override
            public void didFinishRequest(boolean isSuccess) {
                loadingRl.setVisibility(View.INVISIBLE);
                if (isSuccess) {
                    HJDataManager.getShared().groupListNeedRefresh = true;
                    oth_backRoot();
                }
            }
        });
    }

    //各种返回根目录
    private void oth_backRoot() {
        // After 500 ms the main activity is started with FLAG_ACTIVITY_CLEAR_TOP, which drops
        // activities above it when it is already in the task.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(YBApplication.getContext(), ABMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }, 500);
    }

    /**
     * Validates that a name is set and at least one device is checked, then builds the member
     * array and sends the group as a new entry or as an update.
     */
    public void actionMainBtn(View view) {
        if (StrUtil.isEmpty(inputNameTv.getText().toString())) {
            // The name field's hint text doubles as the message asking for a name.
            ToastUtil.showToast(YBApplication.getContext(), inputNameTv.getHint());
            return;
        }

        //判断成员是否选择
        boolean noSelect = true;
        // Only devices in the current filtered list count, so devices checked under another
        // connection or type are neither required nor saved.
        for (BindDeviceModel device : mItems) {
            if (device.isSelected) {
                noSelect = false;
                break;
            }
        }
        if (noSelect) {
            ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_SELECT_DEVICE));
            return;
        }

        //Loop to compression Json Array
        JSONArray temArr = new JSONArray();
        // Each checked device becomes an object with device_name from laterName and
        // device_wifi_id; for example a lamp "Desk" with id "A1" gives device_name "Desk",
        // device_wifi_id "A1".
        for (BindDeviceModel device : mItems) {
            if (device.isSelected) {
                JSONObject oneJson = new JSONObject();
                try {
                    oneJson.put("device_name", StrUtil.safeStr(device.laterName));
                    oneJson.put("device_wifi_id", StrUtil.safeStr(device.getWifiID()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                temArr.put(oneJson);
            }
        }

        // In edit mode the passed model is changed in place, so its fields already hold the new
        // values before the update call returns.
        GroupModel groupModel = passModel == null ? new GroupModel() : passModel;
        groupModel.group_name = StrUtil.safeStr(inputNameTv.getText().toString());
        groupModel.group_device_type = StrUtil.safeStr(paraType);
        groupModel.group_link_type = paraIsWifi ? "0" : "1";
        groupModel.group_member = temArr;

        if (this.passModel == null) {
            // A new group starts enabled; in edit mode group_enable is left as it was.
            groupModel.group_enable = "1";
            loadingRl.setVisibility(View.VISIBLE);
            groupModel.newAddToRemote(new GroupModel.GroupModelCallback() {
                @Override
                public void didFinishRequest(boolean isSuccess) {
                    loadingRl.setVisibility(View.INVISIBLE);
                    if (isSuccess) {
                        HJDataManager.getShared().groupListNeedRefresh = true;
                        finish();
                    }
                }
            });
        } else {
            loadingRl.setVisibility(View.VISIBLE);
            // As with adding, success flags the group list for refresh and closes the screen,
            // while failure keeps the user here with their choices.
            groupModel.updateToRemote(new GroupModel.GroupModelCallback() {
                @Override
                public void didFinishRequest(boolean isSuccess) {
                    loadingRl.setVisibility(View.INVISIBLE);
                    if (isSuccess) {
                        HJDataManager.getShared().groupListNeedRefresh = true;
                        finish();
                    }
                }
            });
        }
    }


}
