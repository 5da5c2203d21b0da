/*
 * Account calls against the shared Core backend. Each method puts its arguments into a new map
 * under fixed keys and posts it through loadBase to one URL constant. It returns the parsed JSON,
 * or null after loadBase's network toast. Nothing is checked locally, so amounts and page values
 * reach the server exactly as the caller's strings, and the class keeps no state between calls.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.chengyu_lequ.activity.BaseActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class DataLoaderCoreAccount extends DataLoader {
	/**
	 * Each URL is HOST_NAME, then PROJECT_NAME_CORE, then the path, so these calls target the Core
	 * project and never PROJECT_NAME; HOST_NAME's trailing slash supplies the separator.
	 */
	public static final String GET_USER_INFO = HOST_NAME + PROJECT_NAME_CORE + "/client/account/getAccountInfo";
	public static final String GET_WX_PUB_BIND_STATUS = HOST_NAME + PROJECT_NAME_CORE + "/client/account/getWxPubBindStatus";
	public static final String WITHDRAWAL_TO_WX = HOST_NAME + PROJECT_NAME_CORE + "/client/account/withdrawalToWX";
	public static final String GET_COIN_LIST = HOST_NAME + PROJECT_NAME_CORE + "/client/account/getCoinList";
	public static final String GET_WITHDRAWAL_RECORD = HOST_NAME + PROJECT_NAME_CORE + "/client/account/getWithdrawalRecord";
	public static final String GET_ALIPAY_INFO = HOST_NAME + PROJECT_NAME_CORE + "/client/account/getAlipayInfo";
	public static final String SET_ALIPAY_ACCOUNT = HOST_NAME + PROJECT_NAME_CORE + "/client/account/setAlipayAccount";
	public static final String WITHDRAWAL_TO_ALIPAY = HOST_NAME + PROJECT_NAME_CORE + "/client/account/withdrawalToAlipay";

	/**
	 * 获取账户信息
	 */
	public JSONObject getAccountInfo(BaseActivity baseActivity) {
		JSONObject jsonObj = null;

		// No parameters of its own go into the map.
		HashMap<String, String> params = new HashMap<String, String>();
		jsonObj = super.loadBase(baseActivity, params, GET_USER_INFO);

		return jsonObj;
	}


	/**
	 * 获取微信公众号绑定状态
	 */
	public JSONObject getWxPubBindStatus(BaseActivity baseActivity) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		jsonObj = super.loadBase(baseActivity, params, GET_WX_PUB_BIND_STATUS);

		return jsonObj;
	}


	/**
	 * 微信提现
	 */
	public JSONObject withdrawalToWX(BaseActivity baseActivity, String quantity) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		// quantity is sent as the caller's string with no format or range check; the server's
		// reply object is the only result.
		params.put("quantity", quantity);
		jsonObj = super.loadBase(baseActivity, params, WITHDRAWAL_TO_WX);

		return jsonObj;
	}


	/**
	 * 获取交易列表信息
	 */
	public JSONObject getCoinList(BaseActivity baseActivity, String pageNow, String pageSize) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		// pageNow and pageSize are passed through unchanged; getWithdrawalRecord uses the same two
		// keys.
		params.put("pageNow", pageNow);
		params.put("pageSize", pageSize);
		jsonObj = super.loadBase(baseActivity, params, GET_COIN_LIST);

		return jsonObj;
	}


	/**
	 * 获取提现历史信息
	 */
	public JSONObject getWithdrawalRecord(BaseActivity baseActivity, String pageNow, String pageSize) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pageNow", pageNow);
		params.put("pageSize", pageSize);
		jsonObj = super.loadBase(baseActivity, params, GET_WITHDRAWAL_RECORD);

		return jsonObj;
	}


	/**
	 * 获取关联的支付宝账户信息
	 */
	public JSONObject getAlipayInfo(BaseActivity baseActivity) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		jsonObj = super.loadBase(baseActivity, params, GET_ALIPAY_INFO);

		return jsonObj;
	}


	/**
	 * 设置关联的支付宝账户信息
	 */
	public JSONObject setAlipayAccount(BaseActivity baseActivity, String name,
									   String account) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		// name and account are sent as given; neither is validated here.
		params.put("name", name);
		params.put("account", account);
		jsonObj = super.loadBase(baseActivity, params, SET_ALIPAY_ACCOUNT);

		return jsonObj;
	}


	/**
	 * 发起支付宝提现
	 */
	public JSONObject withdrawalToAlipay(BaseActivity baseActivity, String quantity) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		// Uses the same single quantity key as withdrawalToWX; only the endpoint differs.
		params.put("quantity", quantity);
		jsonObj = super.loadBase(baseActivity, params, WITHDRAWAL_TO_ALIPAY);

		return jsonObj;
	}

}
