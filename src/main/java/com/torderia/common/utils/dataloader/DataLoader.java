/*
 * Base for the request classes: a subclass fills a parameter map, picks an endpoint URL built from
 * HOST_NAME, and calls loadBase for a plain POST or loadBaseImage / loadBaseImageBytes to upload
 * an image. Each returns the server's JSON. It returns null, after a toast, when the network call
 * yields nothing or the body is not JSON, so callers must check for null. An unsupported image
 * type is the exception: it returns a JSONObject holding only a "message" entry and sends nothing.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.chengyu_lequ.activity.BaseActivity;

import com.torderia.common.utils.HTTPUtils;
import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.OkHttpUtil;
import com.torderia.common.utils.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataLoader {
	public static final String PROJECT_NAME = "ChengYu_lequ"; // 项目名称，如果该项目要加渠道版本，修改为 ChengYu_mmm, mmm为渠道名称
	public static final String PROJECT_NAME_CORE = "Core"; // 后台公共项目名称，不要修改

	// 服务器地址
	public static final String HOST_NAME = "https://www.game-api.example/";
	
	// 游戏公共服务器
	public static final String GAME_HOST_NAME = "https://www.game-api.example/";
	
	/**
	 * 加载数据的基础方法
	 */
	public JSONObject loadBase(BaseActivity baseActivity, HashMap<String, String> params, String URL) {
		// The request itself is left to HTTPUtils.postSimple; a null result from it is the only
		// failure handled here.
		JSONObject result = null;
		result = HTTPUtils.postSimple(baseActivity, URL, params);
		
		if( result != null) {
			return result;
		} else {
			
			ToastUtil.show("网络异常，获取数据失败！");
		}
		return null;
	}


	/**
	 * 加载数据的基础方法，上传图片文件
	 * @参数 filetype 上传的文件，结尾字符串，只能为png或jpg
	 * @参数 file 上传的图片文件
	 */
	public JSONObject loadBaseImage(BaseActivity baseActivity, HashMap<String, String> params,
									   String URL, String filetype, File file) {
		JSONObject result = null;

		try {
			// The match is exact and case-sensitive: "png" and "jpg" are accepted, while "PNG" or
			// "jpeg" return the message object before any request.
			String mediaType = "";

			if("png".equals(filetype)) {
				mediaType = "image/png";
			}else if("jpg".equals(filetype)) {
				mediaType = "image/jpeg";
			}else {
				result = new JSONObject();
				result.put("message", "图片类型不支持");

				return result;
			}

			// The login headers are read first because their "time" value is passed to
			// MyUtils.packageURL along with the params map, before that map is copied into the
			// URL.
			HashMap<String, String> headerValues = MyUtils.getLoginHeader();
			MyUtils.packageURL(params, baseActivity, headerValues.get("time"));

			// Each non-null value is appended unencoded as key=value&, in HashMap order, leaving a
			// trailing '&'; for example, {parentID=7} gives URL + "?parentID=7&". The same map is
			// also passed to the upload call.
			Iterator<String> it = params.keySet().iterator();
			String packageURL = URL + "?";
			while (it.hasNext()) {
				String key = it.next();
				String value = params.get(key);
				if (value != null) {
					packageURL += key + "=" + value + "&";
				}
			}

			String responseStr = OkHttpUtil.postImage(packageURL, headerValues, params, "image." + filetype, mediaType, file);
			if(responseStr != null) {

				// A body that is not JSON throws JSONException, which is caught below; the catch
				// shows a toast and returns null.
				result = new JSONObject(responseStr);
				return result;
			} else {

				ToastUtil.show("网络异常，获取数据失败！");
			}
		} catch(JSONException e) {

			e.printStackTrace();
			ToastUtil.show("解析异常！");
		}

		return null;
	}


	/**
	 * 加载数据的基础方法，上传图片二进制数据
	 * @参数 filetype 上传的文件，结尾字符串，只能为png或jpg
	 * @参数 imgBytes 上传的图片二进制数据
	 */
	public JSONObject loadBaseImageBytes(BaseActivity baseActivity, HashMap<String, String> params,
											 String URL, String filetype, byte[] imgBytes) {
		JSONObject result = null;

		try {
			String mediaType = "";

			if("png".equals(filetype)) {
				mediaType = "image/png";
			}else if("jpg".equals(filetype)) {
				mediaType = "image/jpeg";
			}else {
				result = new JSONObject();
				result.put("message", "图片类型不支持");

				return result;
			}

			HashMap<String, String> headerValues = MyUtils.getLoginHeader();
			MyUtils.packageURL(params, baseActivity, headerValues.get("time"));

			Iterator<String> it = params.keySet().iterator();
			String packageURL = URL + "?";
			while (it.hasNext()) {
				String key = it.next();
				String value = params.get(key);
				if (value != null) {
					packageURL += key + "=" + value + "&";
				}
			}

			// Same flow as loadBaseImage, except the image is sent as the given byte array under
			// the file name "image." plus filetype, for example "image.jpg".
			String responseStr = OkHttpUtil.postBytes(packageURL, headerValues, params, "image." + filetype, mediaType, imgBytes);
			if(responseStr != null) {

				result = new JSONObject(responseStr);
				return result;
			} else {

				ToastUtil.show("网络异常，获取数据失败！");
			}
		} catch(JSONException e) {

			e.printStackTrace();
			ToastUtil.show("解析异常！");
		}

		return null;
	}
}
