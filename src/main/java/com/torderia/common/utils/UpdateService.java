/*
 * Checks a remote config for a newer app version, then downloads, validates and offers to install
 * the new package. checkUpdate reads the config on a worker thread and posts it to msgHandler,
 * which compares the target version with the installed one. A manual check opens the update popup
 * at once, while an automatic check downloads silently first and shows the popup when the download
 * finishes. The popup picks its buttons by whether a valid downloaded package already exists and
 * whether the installed version is below the required minimum. The constructor binds
 * DownloadService and destroy unbinds it, and downloads go through the binder set once that
 * binding connects.
 */
package com.torderia.common.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.BaseActivity;
import cn.aldelio.chengyu_lequ.activity.CallbackListener;
import cn.aldelio.chengyu_lequ.app.AppController;

import com.torderia.common.utils.dataloader.DataLoaderCoreConfig;
import com.torderia.common.utils.download.DownloadListener;
import com.torderia.common.utils.download.DownloadService;
import com.torderia.common.utils.download.DownloadTask;
import com.torderia.common.widget.popwindow.CommonPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construct with the activity that will host the popup, and call destroy before that activity goes
 * away so the service binding is released.
 */
public class UpdateService {

    /**
     * Carried in Message.arg1 from checkUpdate through every handler step; it decides whether
     * toasts appear and whether downloading waits for the user.
     */
    public static final int UPDATE_TYPE_AUTO = 10;
    public static final int UPDATE_TYPE_MANUAL = 11;


    /**
     * Key of the target version code in the config JSON; the value is read as a string and parsed
     * to an int.
     */
    public static final String KEY_VERSION_CODE = "versionCode";

    private static final int LOAD_UPDATE_DATA_DONE = 1;
    private static final int SHOW_MANUAL_MESSAGE = 2;

    /**
     * The popup currently on screen; while it is non-null and showing, showUpdateWindow returns
     * without building another, and the dismiss listener resets it to null.
     */
    CommonPopupWindow updatePopWindow = null;
    BaseActivity activity;

    private ServiceConnection connection;
    /**
     * Null until onServiceConnected runs, which happens asynchronously after bindService.
     */
    private DownloadService.DownloadBinder downloadBinder;

    public UpdateService(BaseActivity activity) {
        this.activity = activity;
        // Binding starts here so the binder has time to connect before any download is requested.
        this.initDownloadService();
    }

    private void initDownloadService(){
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast requires the bound service to hand back a
                // DownloadService.DownloadBinder.
                downloadBinder = (DownloadService.DownloadBinder)service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(activity, DownloadService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void startDownload(String url, DownloadListener listener){
        // When the binding has not connected yet the request is dropped, not queued, so nothing is
        // downloaded and the listener is never called.
        if(downloadBinder != null){
            downloadBinder.startDownload(url, listener);
        }
    }

    /**
     * Created with no Looper argument, so handleMessage runs on the thread that constructed this
     * UpdateService; the popup and toast code needs that to be the main thread.
     */
    private final Handler msgHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case LOAD_UPDATE_DATA_DONE:
                    final JSONObject updateData = (JSONObject)msg.obj;
                    // A missing config or missing version key is turned into a message with the
                    // same arg1, so only a manual check tells the user.
                    if (updateData == null || !updateData.has(KEY_VERSION_CODE)){
                        Message message = msgHandler.obtainMessage();
                        message.arg1 = msg.arg1;
                        message.obj = "未获取到版本信息";
                        message.what = SHOW_MANUAL_MESSAGE;
                        msgHandler.sendMessage(message);
                    }else{
                        try {
                            int versionCode = Integer.parseInt(updateData.getString(KEY_VERSION_CODE));
                            // For example, installed 12 and target 12 counts as latest; a target
                            // of 13 goes on to the update path.
                            if (isLatestVersion(activity, versionCode)){
                                Message message = msgHandler.obtainMessage();
                                message.arg1 = msg.arg1;
                                message.obj = "当前已是最新版本，无需更新";
                                message.what = SHOW_MANUAL_MESSAGE;
                                msgHandler.sendMessage(message);
                            }else{
                                // A manual check shows the popup straight away and leaves
                                // downloading to its button.
                                if (msg.arg1 == UPDATE_TYPE_MANUAL) {
                                    showUpdateWindow(updateData);
                                }else{
                                    // The local path is derived from the download URL, so an
                                    // earlier download of the same URL is found again here.
                                    String filePath = DownloadTask.getDownloadFilePath(updateData.getString("downloadURL"));
                                    File f = new File(filePath);
                                    if (f.exists()){
                                        //如果下载解压的安装包版本正确 就显示更新内容弹窗
                                        if (getPkgVersionCode(activity, filePath) > Integer.parseInt(MyUtils.getVersionCode(activity)) && (getPkgVersionCode(activity, filePath) >= Integer.parseInt(updateData.getString(KEY_VERSION_CODE)))){
                                            showUpdateWindow(updateData);
                                            // Returning here skips a second download of a package
                                            // that is already valid.
                                            return;
                                        }else{
                                            //删除错的安装包
                                            f.delete();
                                        }
                                    }
                                    // Without a download URL an automatic check ends silently.
                                    if (updateData.has("downloadURL")) {
                                        startDownload(updateData.getString("downloadURL"), new DownloadListener() {
                                            @Override
                                            public void onProgress(int progress) {

                                            }

                                            @Override
                                            public void onSuccess(DownloadTask task) {
                                                // The popup is shown only if this activity is in
                                                // front; otherwise it is handed to the activity's
                                                // callback so it appears later, not over another
                                                // screen.
                                                if (AppController.getInstance().getFrontActivity() == activity){
                                                    showUpdateWindow(updateData);
                                                }else{
                                                    activity.setOnActivityBack(new CallbackListener() {
                                                        @Override
                                                        public void handle() {
                                                            showUpdateWindow(updateData);
                                                        }
                                                    });
                                                }
                                                // Success, failure and cancel each end with reset on
                                                // the binder; progress and pause do not.
                                                downloadBinder.reset();
                                            }

                                            @Override
                                            public void onFail(DownloadTask task) {
                                                // A failed or cancelled download's file is deleted
                                                // so a later check starts with no file at the path.
                                                task.deleteDownloadFile();
                                                downloadBinder.reset();
                                            }

                                            @Override
                                            public void onCanceled(DownloadTask task) {
                                                task.deleteDownloadFile();
                                                downloadBinder.reset();
                                            }

                                            @Override
                                            public void onPaused(DownloadTask task) {

                                            }
                                        });
                                    }
                                }
                            }
                        }catch (JSONException e){
                            // A JSON error ends the check with no message to the user.
                            e.printStackTrace();
                        }
                    }
                    break;
                case SHOW_MANUAL_MESSAGE:
                    String data = (String)msg.obj;
                    // Automatic checks never show toasts, and a null text is skipped too.
                    if (msg.arg1 == UPDATE_TYPE_MANUAL && data != null){
                        ToastUtil.showLongTime(data);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void checkUpdate(final int updateType){
        // Each call starts a new thread to read the config; the result and updateType travel back
        // to msgHandler in one message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataLoaderCoreConfig dataLoaderCoreConfig = new DataLoaderCoreConfig();
                JSONObject updateData = dataLoaderCoreConfig.getConfig(activity, "base");
                Message msg = msgHandler.obtainMessage();
                msg.what = LOAD_UPDATE_DATA_DONE;
                msg.arg1 = updateType;
                msg.obj = updateData;
                msgHandler.sendMessage(msg);
            }
        }).start();
    }

    public void showUpdateWindow(final JSONObject updateData){

        // Keeps one popup at a time, since calls can come from the handler, from a finished
        // download and from the activity callback.
        if (updatePopWindow != null && updatePopWindow.isShowing()){
            return;
        }

        updatePopWindow = new CommonPopupWindow.Builder(activity)
                .setView(R.layout.common_popup_update)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(final View parent, int layoutResId) {
                        try {
                            // Set when the installed version is below minVersionCode, e.g.
                            // installed 10 and minimum 11; it then replaces the later buttons with
                            // an exit button.
                            boolean autoForce = false;


                            if (updateData.has("version")) {
                                ((TextView)parent.findViewById(R.id.update_version)).setText(updateData.getString("version"));
                            }else{
                                ((TextView)parent.findViewById(R.id.update_version)).setText("未获取到");
                            }

                            // Without minVersionCode the level text stays as the layout defines it
                            // and the update is not forced.
                            if (updateData.has("minVersionCode")){
                                if (Integer.parseInt(MyUtils.getVersionCode(activity)) < Integer.parseInt(updateData.getString("minVersionCode"))){
                                    ((TextView)parent.findViewById(R.id.update_level)).setText("强制升级(不升级将无法使用)");
                                    autoForce = true;
                                }else{
                                    ((TextView)parent.findViewById(R.id.update_level)).setText("推荐升级");
                                }
                            }

                            LinearLayout contentLayout = parent.findViewById(R.id.update_content_layout);

                            // getString throws JSONException if updateMessage is missing, which
                            // abandons the rest of the popup setup, buttons included.
                            ArrayList<String> updateMessages = getUpdateMessageList(updateData.getString("updateMessage"));

                            LayoutInflater inflater = LayoutInflater.from(activity);

                            // Text with no bracketed items is shown whole as a single row.
                            if (updateMessages.size() == 0){
                                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.common_cell_update_message, null);
                                ((TextView) layout.findViewById(R.id.message)).setText(updateData.getString("updateMessage"));
                                contentLayout.addView(layout);
                            }else {
                                for (int i = 0; i < updateMessages.size(); ++i) {
                                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.common_cell_update_message, null);
                                    ((TextView) layout.findViewById(R.id.message)).setText(updateMessages.get(i));
                                    contentLayout.addView(layout);
                                }
                            }




                            // Installs the package already on disk at the path derived from the
                            // download URL.
                            View.OnClickListener installListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try{
                                        String filePath = DownloadTask.getDownloadFilePath(updateData.getString("downloadURL"));
                                        File f = new File(filePath);
                                        installApk(f);
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                }
                            };


                            // Starts a download from inside the popup; progress drives the bar and
                            // percentage text in this popup, and success goes straight to
                            // installation.
                            View.OnClickListener startDownloadListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try{
                                        startDownload(updateData.getString("downloadURL"), new DownloadListener() {
                                            @Override
                                            public void onProgress(int progress){
                                                ProgressBar progressBar = parent.findViewById(R.id.progress_bar);
                                                TextView tv_progress = parent.findViewById(R.id.tv_download_progress);
                                                tv_progress.setText(progress + "%");
                                                progressBar.setProgress(progress);
                                            }

                                            @Override
                                            public void onSuccess(DownloadTask task) {
                                                try{
                                                    String filePath = DownloadTask.getDownloadFilePath(updateData.getString("downloadURL"));
                                                    File f = new File(filePath);
                                                    installApk(f);
                                                }catch (JSONException e){
                                                    e.printStackTrace();
                                                }
                                                downloadBinder.reset();
                                            }

                                            @Override
                                            public void onFail(DownloadTask task) {
                                                task.deleteDownloadFile();
                                                downloadBinder.reset();
                                            }

                                            @Override
                                            public void onCanceled(DownloadTask task) {
                                                task.deleteDownloadFile();
                                                downloadBinder.reset();
                                            }

                                            @Override
                                            public void onPaused(DownloadTask task) {

                                            }
                                        });

                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                }
                            };


                            // The inner listeners need a final copy of autoForce.
                            final boolean finalAutoForce = autoForce;
                            View.OnClickListener dismissListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Clearing the field lets the next showUpdateWindow call build
                                    // a fresh popup.
                                    updatePopWindow.dismiss();
                                    updatePopWindow = null;
                                }
                            };

                            View.OnClickListener exitListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Offered in place of a later button when the update is
                                    // forced, so the user can only install or leave the app.
                                    AppController.getInstance().exit();
                                }
                            };

                            String filePath = DownloadTask.getDownloadFilePath(updateData.getString("downloadURL"));
                            File f = new File(filePath);

                            // Every button starts hidden, so exactly one action pair ends up
                            // visible, either install or download, with its later or exit partner.
                            parent.findViewById(R.id.btn_install_now).setVisibility(View.GONE);
                            parent.findViewById(R.id.btn_install_later).setVisibility(View.GONE);
                            parent.findViewById(R.id.btn_update_now).setVisibility(View.GONE);
                            parent.findViewById(R.id.btn_update_later).setVisibility(View.GONE);
                            parent.findViewById(R.id.btn_exit).setVisibility(View.GONE);

                            parent.findViewById(R.id.btn_exit).setOnClickListener(exitListener);

                            //判断是否已经下载
                            if (f.exists()){
                                //版本是否符合要求
                                if (getPkgVersionCode(activity, filePath) > Integer.parseInt(MyUtils.getVersionCode(activity)) && (getPkgVersionCode(activity, filePath) >= Integer.parseInt(updateData.getString(KEY_VERSION_CODE)))){
                                    // A cached package passing the same version rule as the
                                    // automatic path gets the install buttons instead of the
                                    // download ones.
                                    parent.findViewById(R.id.btn_install_now).setVisibility(View.VISIBLE);
                                    parent.findViewById(R.id.btn_install_now).setOnClickListener(installListener);
                                    parent.findViewById(R.id.btn_install_later).setOnClickListener(dismissListener);
                                    if (finalAutoForce) {
                                        parent.findViewById(R.id.btn_exit).setVisibility(View.VISIBLE);
                                    } else {
                                        parent.findViewById(R.id.btn_install_later).setVisibility(View.VISIBLE);
                                    }
                                    // Returning keeps the download buttons hidden.
                                    return;
                                }else{
                                    //删除无用的过期安装包
                                    f.delete();
                                }
                            }
                            // No valid package on disk, so the user is offered a download.
                            parent.findViewById(R.id.btn_update_now).setVisibility(View.VISIBLE);
                            parent.findViewById(R.id.btn_update_now).setOnClickListener(startDownloadListener);
                            parent.findViewById(R.id.btn_update_later).setOnClickListener(dismissListener);
                            if (finalAutoForce) {
                                parent.findViewById(R.id.btn_exit).setVisibility(View.VISIBLE);
                            } else {
                                parent.findViewById(R.id.btn_update_later).setVisibility(View.VISIBLE);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                })
                .setOutsideTouchable(false)
                .create();
        // Centred over the whole window, and with outside touch disabled the popup cannot be
        // closed by tapping around it.
        updatePopWindow.showAtLocation(activity.getWindow().getDecorView(),
                Gravity.CENTER, 0, 0 );
    }

    /**
     * True when the installed version is at least the given one; installed 12 against 12 is true,
     * against 13 false.
     */
    public static boolean isLatestVersion(Context context, int version){
        return (Integer.parseInt(MyUtils.getVersionCode(context)) >= version);
    }

    /**
     * Collects the text inside each 【…】 pair in order; "【A】x【B】" gives [A, B], text outside
     * brackets is dropped, and "【】" adds an empty string.
     */
    private ArrayList<String> getUpdateMessageList(String message){

        ArrayList<String> result = new ArrayList<>();

        String subString = message;

        while (subString.indexOf("【") >= 0){
            int start = subString.indexOf("【");
            int end = subString.indexOf("】", start);

            // An opening 【 with no closing 】 ends the scan, which also keeps the loop from
            // repeating forever on the same text.
            if (start < 0 || end < 0 || end < start){
                break;
            }

            result.add(subString.substring(start+1, end));

            // Scanning continues after the closing bracket, so nested or repeated brackets are
            // matched left to right.
            subString = subString.substring(end+1);
        }


        return result;
    }


    public void destroy(){
        if (connection != null) {
            // Undoes the bindService call made in the constructor; connection is set there, so it
            // is non-null for any constructed instance.
            activity.unbindService(connection);
        }
    }

    /**
     * 根据安装包路径获取安装包版本号
     *
     * @param context
     *            上下文
     * @param path
     *            安装包路径
     * @return 返回安装包版本号，无法解析时返回-1
     */
    public static int getPkgVersionCode(Context context, String path) {
        // Reads only the archive's metadata; an unparsable file yields -1, which fails the
        // callers' "newer than installed" check for any installed code of 0 or more.
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            return info.versionCode;
        } else {
            return -1;
        }
    }

    //安装app
    private void installApk(File file) {
        // Nothing happens when the file is gone.
        if (!file.exists()) return;
        // A package with a different name or signature is deleted so it is not offered again.
        if (!hasSameSigner(file)) {
            file.delete();
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android 7.0系统适配
            uri = getUri(activity, activity.getPackageName()+".android7.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
            intent.setAction("android.intent.action.VIEW");
        }
        // The installer is launched only when a URI was built.
        if (uri != null) {
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            activity.startActivity(intent);
        }
    }

    //安装包须与当前应用包名相同且签名一致
    private boolean hasSameSigner(File file) {
        // Accepts the archive only if its package name equals this app's and its signing
        // certificates, compared as sets so order is ignored, match the installed app's; an
        // archive with no signatures is rejected.
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            // Looking up this app's own package failing is treated as a mismatch.
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //获取文件的Uri
    public static Uri getUri(Context context, String authority, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android 7.0系统适配
            return FileProvider.getUriForFile(context, authority, file);
        }
        return Uri.fromFile(file);
    }



}
