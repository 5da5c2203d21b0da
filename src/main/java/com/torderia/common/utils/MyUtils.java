/*
 * Stores string values in the application's private "local_params" preferences. From them it
 * builds the request header and the common form parameters that HTTPUtils.postSimple sends. The
 * header carries the saved userID and token with a fresh time stamp in seconds, and packageURL
 * adds the project name, the installed version code and that same time. The stored "limit",
 * compared with the installed version code, decides whether ads are limited.
 */
package com.torderia.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import cn.aldelio.chengyu_lequ.app.AppController;

import com.torderia.common.utils.dataloader.DataLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地参数、版本号和请求公共参数
 */
public class MyUtils {

    private static final String PREFERENCES_NAME = "local_params";

    private static SharedPreferences getPreferences() {
        // Relies on AppController's instance, so it must run after the application's onCreate has
        // set it.
        return AppController.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 读取本地参数，未设置时为 null
     */
    public static String getLocalParam(String key) {
        return getPreferences().getString(key, null);
    }

    /**
     * 保存本地参数
     */
    public static void setLocalParam(String key, String value) {
        // apply() writes to disk in the background, but the new value can be read back at once.
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * 已安装的版本号
     */
    public static String getVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // "0" keeps the result parseable as an int for isAdLimit.
            return "0";
        }
    }

    /**
     * 广告是否受限：未保存 limit，或已安装版本号不小于 limit
     */
    public static boolean isAdLimit(Context context) {
        String limit = getLocalParam("limit");
        if (limit == null) {
            return true;
        }
        // Installed version 12 with limit 12 gives true, and with limit 13 gives false; a limit
        // that is not a number throws NumberFormatException.
        return Integer.parseInt(getVersionCode(context)) >= Integer.parseInt(limit);
    }

    /**
     * 还没有保存游客登录的 userID 时为新用户
     */
    public static boolean isNewUser() {
        return StringUtil.isEmptyString(getLocalParam("userID"));
    }

    /**
     * 登录头：userID、token 和时间戳
     */
    public static HashMap<String, String> getLoginHeader() {
        HashMap<String, String> header = new HashMap<String, String>();
        // An unset userID or token puts null here, and OkHttpUtil skips null header values.
        header.put("userID", getLocalParam("userID"));
        header.put("token", getLocalParam("token"));
        header.put("time", DateUtil.getTimeStamp());
        return header;
    }

    /**
     * 放入请求公共参数：projectName、versionCode、time
     */
    public static void packageURL(Map<String, String> params, Context context, String time) {
        params.put("projectName", DataLoader.PROJECT_NAME);
        params.put("versionCode", getVersionCode(context));
        params.put("time", time);
    }
}
