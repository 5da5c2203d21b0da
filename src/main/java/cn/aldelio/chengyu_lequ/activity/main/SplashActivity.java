/*
 * Startup screen that gates entry to the app. On each resume, until config loading starts, it
 * checks the stored privacy agreement. Without it, a full-screen popup shows the contract in a web
 * view, and Agree stores the flag and runs init again. With it, the activity sets up sound,
 * loading indicators and ads, then on Android M and later checks permissions through dialogs.
 * loadConfig fetches the base config on a worker thread, stores limits, registers a guest when no
 * credentials exist, and posts SHOW_AD or FINISH to the main-thread handler. FINISH opens
 * MainActivity and closes this screen.
 */
package cn.aldelio.chengyu_lequ.activity.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.BaseActivity;
import cn.aldelio.chengyu_lequ.app.AppController;

import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.StringUtil;
import com.torderia.common.utils.ad.ADListener;
import com.torderia.common.utils.ad.AdDelegater;
import com.torderia.common.utils.dataloader.DataLoaderCoreConfig;
import com.torderia.common.utils.dataloader.DataLoaderCoreUser;
import com.torderia.common.utils.loading.CustomLoadingBarFactory;
import com.torderia.common.utils.loading.CustomLoadingDialogFactory;
import com.torderia.common.utils.media.SoundManager;
import com.torderia.common.widget.ProgressWebView;
import com.torderia.common.widget.popwindow.CommonPopupWindow;
import com.alnorio.widget.loading.LoadingConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Message codes handled by msgHandler. Posting them lets the worker thread and the ad
     * callbacks hand control back to the main thread.
     */
    public static final int FINISH = 1;
    private AdDelegater adDelegater;
    public static final int SHOW_AD = 2;
    public static final int FORCE_UPDATE = 3;
    public static final int INIT = 4;

    /**
     * Looked up in initSDK, which always runs before SHOW_AD can be posted, and handed to
     * showSplashAd as the ad container.
     */
    private ViewGroup splashHolder;

    /**
     * Kept so showPrivate can tell when the popup is already on screen.
     */
    CommonPopupWindow privatePopWindow;

    //防止无限权限申请使用
    private int grantTimes = 0;

    // Set once the config starts loading: from then on a resume does not run init again.
    private boolean configStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All startup work starts from onResume, so it also reruns after the user returns from a
        // permission prompt or the settings screen.
        setContentView(R.layout.main_activity_splash);
    }

    /**
     * 初始化，用于判断是否同意隐私协议
     */
    private void init(){
        // Comparing with the literal first makes a missing value count as not agreed.
        if(!"true".equals(MyUtils.getLocalParam("agree_private"))){
            showPrivate();
        }else{
            initSDK();
            requirePermission();
        }
    }

    /**
     * 初始化所有SDK
     */
    private void initSDK(){
        // Runs on every init(), which means on every resume until the config starts loading, so
        // these initialisers are called again each time the activity comes back before that.
        SoundManager.init(SplashActivity.this);
        splashHolder = findViewById(R.id.splash_container);

        //旋转图实现
        LoadingConfig.setFactory(new CustomLoadingBarFactory(),new CustomLoadingDialogFactory());

        //初始化广告
        AdDelegater.init(this);
        //设置声音启动
        if(MyUtils.getLocalParam("voice_switch") == null){
            // Written only when absent, so a stored user choice survives later launches.
            MyUtils.setLocalParam("voice_switch","on");
        }

    }

    private void requirePermission(){
        // Before Android M, permissions are granted at install, so config loads at once.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            loadConfig();
        }else{
            checkPermission();
            //检测到权限配置不全
            if(lackedPermission.size() >0){
                //退出应用
                DialogInterface.OnClickListener exit = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //退出应用
                        AppController.getInstance().exit();
                    }
                };
                //授权
                DialogInterface.OnClickListener grant = new DialogInterface.OnClickListener(){
                    // Requesting permissions pauses this activity. The next resume runs init
                    // again, and with it this check, while grantTimes counts the attempts.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       //授权
                        checkAndRequestPermission();
                        dialog.dismiss();
                        grantTimes ++;
                    }
                };
                //跳转系统授权列表
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's system details page via a package: URI. Returning from
                        // it triggers onResume and another check.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:"+getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    }
                };
                // After five grant attempts, grantTimes reaches 5 and the dialog offers the
                // settings page instead of another request.
                if(grantTimes < 5){
                    makeAlert("提示", "《"+ getResources().getString(R.string.app_name) +"》运行需要您进行" + lackedPermission.size() + "项授权，请在开始授权后进行授权，否则将无法正常运行。", grant, exit, "开始授权","退出应用");
                }else{
                    makeAlert("提示", "《"+ getResources().getString(R.string.app_name) +"》运行需要您进行" + lackedPermission.size() + "项授权，请在权限列表中将所需权限置为允许。", listener, exit, "去授权","退出应用");
                }
            }else{
                loadConfig();
            }
        }
    }

    /**
     * 加载配置数据
     */
    private void loadConfig(){
        // Set before the thread starts, so a resume during loading or a retry does not run init
        // again.
        configStarted = true;
        // Network calls run off the main thread, and results go back through msgHandler.
        // loadConfigFail may be called here too, since makeAlert shows its dialog on the UI thread.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    JSONObject configObject = new DataLoaderCoreConfig().getConfig(SplashActivity.this, "base");
                    // Without a "config" object, the failure alert is shown and this thread ends
                    // without posting anything.
                    if(null == configObject || !configObject.has("config")){
                        loadConfigFail("加载必要的基础配置信息失败，请确认您的网络正常后重试！");
                        return;
                    }
                    // Stored as "0" when the config has no limit.
                    if (configObject.getJSONObject("config").has("limit")){
                        MyUtils.setLocalParam("limit", configObject.getJSONObject("config").getString("limit"));
                    }else{
                        MyUtils.setLocalParam("limit", "0");
                    }
                    // MainActivity.showPopAD parses it, so a missing value is stored as "0" as well.
                    MyUtils.setLocalParam("ad_control_version_code", configObject.getJSONObject("config").optString("ad_control_version_code", "0"));
                    //判断是否已经登录 没有登录加载游客登录
                    String userID = MyUtils.getLocalParam("userID");
                    String token = MyUtils.getLocalParam("token");
                    // Guest registration runs only when either stored credential is empty.
                    // Existing credentials are kept as they are.
                    if(StringUtil.isEmptyString(userID) || StringUtil.isEmptyString(token)){
                        //加载游客登录信息
                        DataLoaderCoreUser dataLoaderCoreUser = new DataLoaderCoreUser();
                        final JSONObject jsonObject = dataLoaderCoreUser.autoRegist(SplashActivity.this);
                        // A null response, a missing key, or an empty value each count as a failed
                        // login and stop the flow.
                        if (null == jsonObject || !jsonObject.has("userID") || !jsonObject.has("token")) {
                            //登录失败
                            loadConfigFail("自动登录失败");
                            return;
                        }
                        userID = jsonObject.getString("userID");
                        token = jsonObject.getString("token");
                        if (StringUtil.isEmptyString(userID) || StringUtil.isEmptyString(token)) {
                            loadConfigFail("自动登录失败");
                            return;
                        }
                        MyUtils.setLocalParam("userID",userID);
                        MyUtils.setLocalParam("token",token);
                    }
                    // isAdLimit decides whether the splash ad is shown or MainActivity opens
                    // directly.
                    if(!MyUtils.isAdLimit(SplashActivity.this)){
                        msgHandler.sendEmptyMessage(SplashActivity.SHOW_AD);
                    }else{
                        msgHandler.sendEmptyMessage(SplashActivity.FINISH);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //加载基础配置信息失败
                    loadConfigFail("加载必要的基础配置信息失败，请确认您的网络正常后重试！");
                }
            }
        }).start();
    }

    /**
     * Called from the worker thread. The exit button ends the app, and the retry button runs
     * loadConfig again on a new thread, then dismisses the dialog.
     */
    private void loadConfigFail(String message){
        //提示加载失败，可退出或重试
        makeAlert("提示", message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //退出APP
                AppController.getInstance().exit();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //重试
                loadConfig();
                dialog.dismiss();
            }
        }, "退出","重试");
    }

    private final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // finish() removes the splash from the back stack. FINISH can be posted more than
                // once, for example by onClose and onSkip: only the first opens MainActivity.
                case SplashActivity.FINISH :
                    if (isFinishing()) {
                        break;
                    }
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                    break;

                case SplashActivity.SHOW_AD :
                    // A new AdDelegater is made on each SHOW_AD. Close, skip and error each post
                    // FINISH, and the other callbacks do nothing.
                    adDelegater = new AdDelegater(SplashActivity.this, new ADListener() {
                        @Override
                        public void onClose() {
                            msgHandler.sendEmptyMessage(FINISH);
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onClick() {

                        }

                        @Override
                        public void onSkip() {
                            msgHandler.sendEmptyMessage(FINISH);
                        }

                        @Override
                        public void onShow() {

                        }

                        @Override
                        public void onError(AdDelegater adDelegater) {
                            msgHandler.sendEmptyMessage(FINISH);
                        }

                        @Override
                        public void onAdReward() {

                        }

                        @Override
                        public void onCache() {

                        }
                    });
                    //提前判断是否已经应该显示广告了
                    if(MyUtils.isAdLimit(SplashActivity.this)){
                        // The ad limit is checked again on the main thread just before showing. If
                        // the limit is reached, MainActivity opens without an ad.
                        msgHandler.sendEmptyMessage(FINISH);
                    }else{
                        adDelegater.showSplashAd(splashHolder);
                    }

                    break;

                case INIT :
                    // Runs init on the main thread for anyone who posts INIT.
                    init();
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted to the container view so init runs after layout, when the window token needed by
        // showAtLocation exists. The flag stops repeat runs once loading has started.
        findViewById(R.id.splash_container).post(new Runnable() {
            @Override
            public void run() {
                if (!configStarted) {
                    init();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //防止后退或home键
        if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
            // Returning true consumes the key, so this screen stays until FINISH.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showPrivate(){
        // A resume while the popup is open calls init again, and this check stops a second popup
        // from stacking.
        if (privatePopWindow != null && privatePopWindow.isShowing()) {
            return;
        }
        privatePopWindow = new CommonPopupWindow.Builder(SplashActivity.this)
                .setView(R.layout.main_popup_private)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {

                        ProgressWebView privateView = (ProgressWebView) view.findViewById(R.id.private_content);

                        // Links in the contract load inside the same web view instead of an
                        // external browser.
                        privateView.setWebViewClient(new WebViewClient(){
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url){//重写此方法表明点击网页里面的链接还是在当前的webView里跳转，不跳到浏览器那边

                                view.loadUrl(url);
                                return true;
                            }
                        });
                        privateView.setWebChromeClient(new WebChromeClient(){

                            @Override
                            public void onProgressChanged(WebView view, int newProgress) {
                                // Web progress runs from 0 to 100. Multiplying by 100 maps it onto
                                // the 0 to 10000 range that Activity.setProgress uses.
                                SplashActivity.this.setProgress(newProgress*100);
                            }
                        });
                        WebSettings webSettings = privateView.getSettings();
                        //支持javascript
                        webSettings.setJavaScriptEnabled(true);
                        //关闭内置缩放控件
                        webSettings.setBuiltInZoomControls(false);
                        //允许JS自动打开窗口
                        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                        webSettings.setAppCacheEnabled(true);
                        webSettings.setDomStorageEnabled(true);
                        // The contract's address comes from the private_contract string resource.
                        privateView.loadUrl(getResources().getString(R.string.private_contract));
                        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismissed first, then the flag is stored so init takes the SDK
                                // and permission path instead of showing the popup again.
                                privatePopWindow.dismiss();
                                MyUtils.setLocalParam("agree_private","true");
                                init();
                            }
                        });

                        view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Refusing the contract ends the app, since nothing past this
                                // screen runs without agreement.
                                AppController.getInstance().exit();
                            }
                        });
                    }
                })
                .setOutsideTouchable(false)
                .create();

        //进入页面时自动弹出
        privatePopWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER,0, 0);
    }

}
