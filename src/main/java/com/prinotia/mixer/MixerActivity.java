/*
 * Shows eight mixer channel sliders and turns their values into commands for every bound panel
 * device in the shared HJDataManager list. Each slider view is filled from a MixerSliderModel kept
 * in sliderModelArr. The view writes its value into that same model object before calling back, so
 * sliderChangeAction reads current values from the list rather than from its arguments. Channels
 * are sent in three groups: CH1–CH3, CH4–CH6 and CH7–CH8. When a drag ends, all eight values are
 * stored under each panel's getWifiID() value so the next launch can restore them.
 */
package com.prinotia.mixer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.ByteUtils;
import com.prinotia.util.FastSP;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LogUtil;
import com.prinotia.util.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MixerActivity extends BaseActivity {
    private static final String TAG = MixerActivity.class.getSimpleName();
    private MixerSliderView slider1,slider2,slider3,slider4,slider5,slider6,slider7,slider8;
    private List<MixerSliderView> sliderViewArr;
    private List<MixerSliderModel> sliderModelArr;
    private List<BindDeviceModel> panelModels;

    /**
     * Sets FLAG_ACTIVITY_NEW_TASK so the screen can be started from a Context that is not an
     * Activity.
     */
    public static void launch(Context from){
        Intent it = new Intent(from,MixerActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mixer);

        // The field refers to the shared device list that every command and the stored history
        // use; getHistoryMixer needs it to hold at least one entry.
        panelModels = HJDataManager.getShared().panelModels;

        // findView has to run before initData, which puts the slider fields into sliderViewArr.
        findView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void findView(){
        slider1 = findViewById(R.id.mixer_ch1);
        slider2 = findViewById(R.id.mixer_ch2);
        slider3 = findViewById(R.id.mixer_ch3);
        slider4 = findViewById(R.id.mixer_ch4);
        slider5 = findViewById(R.id.mixer_ch5);
        slider6 = findViewById(R.id.mixer_ch6);
        slider7 = findViewById(R.id.mixer_ch7);
        slider8 = findViewById(R.id.mixer_ch8);
    }

    private void initData(){
        sliderViewArr = new ArrayList<>();
        sliderViewArr.add(slider1);
        sliderViewArr.add(slider2);
        sliderViewArr.add(slider3);
        sliderViewArr.add(slider4);
        sliderViewArr.add(slider5);
        sliderViewArr.add(slider6);
        sliderViewArr.add(slider7);
        sliderViewArr.add(slider8);

        sliderModelArr = new ArrayList<>();

        // These arrays and sliderViewArr are matched by index, so each needs exactly eight
        // entries; the CH labels are also the keys that sliderChangeAction groups on.
        String[] leftValueStrArr = {"CH1","CH2","CH3","CH4","CH5","CH6","CH7","CH8",};

        // Restores the stored values for the first panel, or falls back to 128, the middle of the
        // 0–255 range, for every channel.
        String[] rightValueStrArr = getHistoryMixer();
        if (rightValueStrArr == null){
            rightValueStrArr = new String[]{"128","128","128","128","128","128","128","128"};
        }

        // Red, green and blue tint CH1–CH3, white tints CH4, and grey tints the rest.
        int[] bgColorArr = {Color.RED,Color.GREEN,Color.BLUE,Color.WHITE, Color.parseColor("#DEDDDD"),Color.parseColor("#DEDDDD"),Color.parseColor("#DEDDDD"),Color.parseColor("#DEDDDD")};

        for (int i = 0; i < leftValueStrArr.length; i++){
            MixerSliderModel model = new MixerSliderModel();
            model.keyText = leftValueStrArr[i];
            model.valueText = rightValueStrArr[i];
            model.bgColor = bgColorArr[i];
            sliderModelArr.add(model);
            // The view keeps this model and writes dragged values into it, which is how
            // sliderModelArr stays current.
            sliderViewArr.get(i).fillInitData(model);
        }

        for (MixerSliderView view : sliderViewArr){
            view.callBack = new MixerSliderView.MixerSliderCallBack() {
                @Override
                public void onDragValue(String leftKey, String rightValue) {
                        LogUtil.i(TAG,new Throwable().getStackTrace()[0].getMethodName()
                                +" "
                                +leftKey
                                +" "
                                +rightValue
                        );
                    // Fires repeatedly while the handle is held, so commands reach the devices
                    // during a drag without writing storage.
                    sliderChangeAction(leftKey, rightValue);
                }

                @Override
                public void didEndValue(String leftKey, String rightValue) {
                    LogUtil.i(TAG,new Throwable().getStackTrace()[0].getMethodName()
                            +" "
                            +leftKey
                            +" "
                            +rightValue
                    );
                    sliderChangeAction(leftKey,rightValue);
                    // Storage is written once per gesture, after the final value has been sent.
                    syncHistoryMixer();
                }
            };
        }

    }

    /**
     * Rebuilds the string for the group containing leftKey from all of that group's models, so
     * moving CH2 also resends CH1 and CH3. rightValue is only checked for emptiness, and a key in
     * no group sends nothing.
     */
    private void sliderChangeAction(String leftKey,String rightValue){
        if (StrUtil.isEmpty(leftKey) || StrUtil.isEmpty(rightValue)){
            LogUtil.i(TAG,new Throwable().getStackTrace()[0].getMethodName()+"数据错误");
        }else {

            String[] ch1ch3Arr = {"CH1","CH2","CH3"};
            String[] ch4ch6Arr = {"CH4","CH5","CH6"};
            String[] ch7ch8Arr = {"CH7","CH8"};
            if (Arrays.asList(ch1ch3Arr).contains(leftKey)){
                String channel1To3Color =
                        ByteUtils.color_base10toBase16(sliderModelArr.get(0).valueText)
                                +
                        ByteUtils.color_base10toBase16(sliderModelArr.get(1).valueText)
                                +
                        ByteUtils.color_base10toBase16(sliderModelArr.get(2).valueText);

                actionChangeColor(channel1To3Color);

            }else if (Arrays.asList(ch4ch6Arr).contains(leftKey)){
                String channel4To6Color =
                        ByteUtils.color_base10toBase16(sliderModelArr.get(3).valueText)
                                +
                                ByteUtils.color_base10toBase16(sliderModelArr.get(4).valueText)
                                +
                                ByteUtils.color_base10toBase16(sliderModelArr.get(5).valueText);
                actionChangeType46(channel4To6Color);

            }else if (Arrays.asList(ch7ch8Arr).contains(leftKey)){
                // Only two channels exist here, so "00" is appended as a third part to match the
                // three-part shape of the other groups.
                String channel7To8Color =
                        ByteUtils.color_base10toBase16(sliderModelArr.get(6).valueText)
                                +
                                ByteUtils.color_base10toBase16(sliderModelArr.get(7).valueText)
                                +
                                "00"
                                ;
                actionChangeType78(channel7To8Color);
            }
        }
    }

    /**
     * Sends the same string to each bound panel in list order; an empty list sends nothing. The
     * two methods below follow the same pattern.
     */
    private void actionChangeColor(String valueStr){
        for (BindDeviceModel model : panelModels){
            model.cmd_panelColorCirclePick(valueStr);
        }
    }

    private void actionChangeType46(String valueStr){
        for (BindDeviceModel model : panelModels){
            model.cmd_panel50Slider4_6(valueStr);
        }
    }

    private void actionChangeType78(String valueStr){
        for (BindDeviceModel model : panelModels){
            model.cmd_panel50Slider7_8(valueStr);
        }
    }

    public void actionTouchBackBtn(View sender){
        finish();
    }

    /**
     * 从缓存中取出对应设备的混色数据
     */
    private String[] getHistoryMixer(){
        // Only the first panel's record is looked up; syncHistoryMixer writes the same values for
        // all bound panels.
        BindDeviceModel model = panelModels.get(0);

        String wifiID = model.getWifiID();

        Set<String>mixerSet = FastSP.getMixerList();
        Iterator<String> iterator = mixerSet.iterator();
        while(iterator.hasNext()){
            String record = iterator.next();
            // Records have the form wifiID:v1_v2_..._v8, and one that does not split into exactly
            // two parts is skipped.
            String[] arr = record.split(":");

            if (arr.length==2){
                if (arr[0].equals(wifiID)){
                    String[] rightValueStrArr = arr[1].split("_");
                    // A matching record with the wrong number of values is logged and the search
                    // goes on, so a later well-formed record for the same ID can still be used.
                    if (rightValueStrArr.length == 8){
                        return rightValueStrArr;
                    }else {
                        LogUtil.i(TAG,new Throwable().getStackTrace()[0].getMethodName() +" 出错 "+record);
                    }
                }
            }
        }
        // Null tells initData to use the defaults.
        return null;
    }

    /**
     * 将当前混色界面的数据同步到缓存里
     */
    private void syncHistoryMixer(){
        List<String> arrList = new ArrayList<>();
        for (MixerSliderModel model:sliderModelArr){
            // Joined in CH1–CH8 order: for example, 255, 0, 0 and then five 128s become
            // 255_0_0_128_128_128_128_128.
            arrList.add(StrUtil.safeStr(model.valueText));
        }
        String valueStr = String.join("_",arrList);
        // A fresh set replaces the stored one. It holds one record per bound panel with the
        // current values, plus old records for panels that are not bound now.
        Set<String> mixerSet = new HashSet<>();

        List<String> wifiIDList = new ArrayList<>();
        for (BindDeviceModel model: panelModels){
            mixerSet.add(model.getWifiID()+":"+valueStr);
            wifiIDList.add(model.getWifiID());
        }

        Set<String> oldSet = FastSP.getMixerList();
        Iterator<String> iterator = oldSet.iterator();

        while (iterator.hasNext()){
            String recordStr = iterator.next();
            String[] arr = recordStr.split(":");
            // Old records that do not split into two parts are dropped, and old records for bound
            // panels give way to the new ones.
            if (arr.length == 2 ){
                if (!wifiIDList.contains(arr[0])){
                    mixerSet.add(recordStr);
                }
            }
        }

        FastSP.setMixerList(mixerSet);
    }
}
