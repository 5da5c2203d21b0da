/*
 * Posts form parameters together with the login header and the common parameters, and parses the
 * reply as a JSON object.
 */
package com.torderia.common.utils;

import cn.aldelio.chengyu_lequ.activity.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带登录头和公共参数的接口请求
 */
public class HTTPUtils {

    /**
     * 提交参数并解析返回的 JSON；没有返回或不是 JSON 时为 null
     */
    public static JSONObject postSimple(BaseActivity activity, String url, Map<String, String> params) {
        HashMap<String, String> headers = MyUtils.getLoginHeader();
        // The header's time stamp is reused as the time parameter, so both carry the same second;
        // params is changed in place.
        MyUtils.packageURL(params, activity, headers.get("time"));
        // post returns null for a failed or non-2xx reply.
        String response = OkHttpUtil.post(url, headers, params);
        if (response == null) {
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
