/*
 * Hosts the main tabbed screen: the checked button of a RadioGroup picks which fragment replaces
 * the content container, both at creation and on every later change. After the first layout it may
 * show a full-screen popup at most once a day, gated by a stored version code and a stored
 * last-shown timestamp. It also starts an automatic update check, whose service is destroyed in
 * onDestroy. The main-thread msgHandler builds that popup, and it also stores guest login data and
 * asks every added BaseFragment to reload. The back key needs two presses within two seconds to
 * exit.
 */
package cn.aldelio.chengyu_lequ.activity.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.BaseActivity;
import cn.aldelio.chengyu_lequ.app.AppController;
import cn.aldelio.chengyu_lequ.fragment.BaseFragment;
import cn.aldelio.chengyu_lequ.fragment.FragmentFactory;

import com.torderia.common.utils.DateUtil;
import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.ToastUtil;
import com.torderia.common.utils.UpdateService;
import com.torderia.common.widget.popwindow.CommonPopupWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Message codes for msgHandler. showPopAD sends SHOW_INSERT, and LOAD_GUEST_LOGIN_DATA_OK
     * expects a JSONObject in msg.obj.
     */
    public static final int SHOW_INSERT = 10;
    public static final int SHOW_UPDATE = 11;
    public static final int LOAD_GUEST_LOGIN_DATA_OK = 12;

    CommonPopupWindow couponPackPopWindow = null;
    CommonPopupWindow updatePopWindow = null;

    private FragmentManager fragmentManager;
    private RadioGroup radioGroup;
    private Map<String, Fragment> fragmentMap = new HashMap<>();
    /**
     * Updated on every tab switch to the fragment just placed in R.id.content.
     */
    public Fragment currentFragment = null;

    /**
     * Time in milliseconds of the last back press that showed the toast. It starts at 0, so the
     * first press always toasts.
     */
    private long mExitTime;
    UpdateService updateService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_main);
        updateService = new UpdateService(this);

        fragmentManager = getFragmentManager();
        radioGroup = findViewById(R.id.rg_tab);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The checked button's view id, not its position in the group, is used as the map
                // key and passed on as the factory index.
                int position = group.getCheckedRadioButtonId();
                // fragmentMap is keyed by the id in decimal string form. A stored fragment is
                // reused; otherwise FragmentFactory creates a new one.
                if (fragmentMap.containsKey(Integer.toString(position))) {
                    currentFragment = fragmentMap.get(Integer.toString(position));
                    // replace detaches whatever fragment was in R.id.content, so only the selected
                    // tab's fragment is attached at a time.
                    transaction.replace(R.id.content, currentFragment);
                    transaction.commit();
                } else {
                    Fragment fragment = FragmentFactory.getInstanceByIndex(position);
                    currentFragment = fragment;
                    transaction.replace(R.id.content, fragment);
                    transaction.commit();
                }
            }
        });

        // 界面初始化
        int position = radioGroup.getCheckedRadioButtonId();
        // Setting the listener does not fire for the button already checked in the layout, so the
        // first tab is shown here with the same logic. If nothing is checked, the id is -1.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentMap.containsKey(Integer.toString(position))) {
            currentFragment = fragmentMap.get(Integer.toString(position));
            transaction.replace(R.id.content, currentFragment);
            transaction.commit();
        } else {
            Fragment fragment = FragmentFactory.getInstanceByIndex(position);
            currentFragment = fragment;
            transaction.replace(R.id.content, fragment);
            transaction.commit();
        }

        // Posted to the decor view: the daily popup needs the window token, which the window only
        // has after its first layout.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                showPopAD();
            }
        });
        // UpdateService keeps a reference to this activity and is released in onDestroy.
        updateService.checkUpdate(UpdateService.UPDATE_TYPE_AUTO);
    }

    CommonPopupWindow popupWindowInsertAD = null;
    /**
     * Shows the popup only when the app's version code is below the stored
     * ad_control_version_code. SplashActivity stores that value, with "0" when the config lacks
     * it, before opening this screen; with "0" no version code is below it, so the popup is never
     * shown. The 60*60*24 threshold treats both timestamps as seconds. For example, last shown at
     * 1000 and now 90000 gives a gap of 89000, which is over 86400, so the popup is shown again.
     */
    private void showPopAD(){
        //新版本不显示广告
        if(Integer.parseInt(MyUtils.getVersionCode(MainActivity.this)) < Integer.parseInt(MyUtils.getLocalParam("ad_control_version_code"))) {
            //需要控制，取存取的时间
            if ((MyUtils.getLocalParam("ad_pop_time") == null) || (Integer.parseInt(DateUtil.getTimeStamp()) - Integer.parseInt(MyUtils.getLocalParam("ad_pop_time")) > 60 * 60 * 24)) {
                // The timestamp is saved when the message is sent, not when the user closes the
                // popup.
                msgHandler.sendEmptyMessage(MainActivity.SHOW_INSERT);
                Log.i("moneyshake", "ad show");
                MyUtils.setLocalParam("ad_pop_time", DateUtil.getTimeStamp());
            } else { //否则返回不显示
                Log.i("moneyshake", "ad return");
                return;
            }
        }else{
            Log.i("moneyshake", "ad main open");
        }
    }

    /**
     * Created during activity construction on the main thread, so every case runs on the UI
     * thread.
     */
    private final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case SHOW_INSERT:
                    popupWindowInsertAD = null;
                    // Full-screen popup: the close button dismisses it and clears the field, and a
                    // tap on the content does nothing.
                    popupWindowInsertAD = new CommonPopupWindow.Builder(MainActivity.this)
                            .setView(R.layout.common_popup_insert_ad)
                            .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            .setAnimationStyle(R.style.popup_window_anim)
                            .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                                @Override
                                public void getChildView(View view, int layoutResId) {
                                    view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupWindowInsertAD.dismiss();
                                            popupWindowInsertAD = null;
                                        }
                                    });
                                    view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    });
                                }
                            })
                            .setOutsideTouchable(false)
                            .create();
                    // The window already has a token by now, because showPopAD runs from a post on
                    // the decor view.
                    popupWindowInsertAD.showAtLocation(getWindow().getDecorView(), Gravity.CENTER,0, 0);
                    break;
                // A null payload is ignored. With both userID and token present, they are stored
                // and the fragments reload. Otherwise an alert shows the server's message, or a
                // default text when there is none.
                case LOAD_GUEST_LOGIN_DATA_OK:
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    if(null == jsonObject) break;
                    try {
                        //判断返回信息正常并处理，否则弹出登录失败信息
                        if(jsonObject.has("userID") && jsonObject.has("token")){
                            MyUtils.setLocalParam("userID", jsonObject.getString("userID"));
                            MyUtils.setLocalParam("token", jsonObject.getString("token"));
                            //调用片段数据加载
                            List<Fragment> list = fragmentManager.getFragments();
                            // Null entries in the manager's list are skipped. Only fragments still
                            // added receive loadData, so tabs removed by a replace are not
                            // reloaded.
                            for (int i = 0; i < list.size(); i++) {
                                Fragment fragment = list.get(i);
                                if(null == fragment) continue;
                                if (fragment.isAdded() && fragment instanceof BaseFragment) {
                                    Log.i("moneyshake", "i:" + Integer.toString(i));
                                    ((BaseFragment) fragment).loadData();
                                }
                            }

                            // Leaves the switch here, so the failure alert below is reached only
                            // when a key is missing.
                            break;
                        }else{
                            makeAlert("提示", jsonObject.has("message") ? jsonObject.getString("message"):"登录失败", null, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy so the service stops using this activity before it is
        // torn down.
        updateService.destroy();
        super.onDestroy();
    }

    /**
     * Finds the package, queries its ACTION_MAIN activities, and starts the first one in a new
     * task. It returns false when the package is not installed.
     */
    private boolean RunApp(String s) {
        try {
            PackageInfo pi = this.getPackageManager().getPackageInfo(s, 0);
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.setPackage(pi.packageName);
            ResolveInfo ri = this.getPackageManager().queryIntentActivities(resolveIntent, 0).iterator().next();
            if(ri != null ){
                String packageName = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                ComponentName cn = new ComponentName(packageName, className);
                launchIntent.setComponent(cn);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(launchIntent);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Auto-repeat events are ignored so that holding the key does not count as a double press.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Consumed here so the back key never finishes this activity directly.
            this.exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Example: a press at 10000 ms with mExitTime 0 shows the toast and stores 10000. A press at
     * 11500 is within 2000 ms, so the app exits. A press at 13000 instead would toast again and
     * reset the timer.
     */
    private void exit() {
        if (System.currentTimeMillis() - mExitTime > 2000) {
            ToastUtil.show("再按一次退出应用");
            mExitTime = System.currentTimeMillis();
        } else {
            AppController.getInstance().exit();
        }
    }
}
