/*
 * Wraps the daily-award endpoints. Each method builds a new parameter map holding a fixed appID
 * value and adds any call-specific field. It then passes the map with one of the URL constants to
 * the inherited loadBase and returns that JSONObject unchanged.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.chengyu_lequ.activity.BaseActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class DataLoaderCoreAward extends DataLoader {
	public static final String	GET_DAILY_AWARD					=	"https://www.api-server.example/Core/client/award/getDailyAward";
	public static final String	DAILY_AWARD_VIDEO_DONE			=	"https://www.api-server.example/Core/client/award/dailyAwardVideoDone";
	public static final String	GET_DAILY_AWARD_STATUS			=	"https://www.api-server.example/Core/client/award/getDailyAwardStatus";

	/**
	 * Reports a finished award video. advNetworkType goes out as adPlatform, and a null value
	 * stays in the map because HashMap accepts nulls.
	 */
	public JSONObject dailyAwardVideoDone(BaseActivity baseActivity, String advNetworkType) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("appID", "YOUR_APP_ID");
		map.put("adPlatform", advNetworkType);
		return super.loadBase(baseActivity, map, DAILY_AWARD_VIDEO_DONE);
	}

	public JSONObject getDailyAward(BaseActivity baseActivity) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("appID", "YOUR_APP_ID");
		return super.loadBase(baseActivity, map, GET_DAILY_AWARD);
	}

	public JSONObject getDailyAwardStatus(BaseActivity baseActivity) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("appID", "YOUR_APP_ID");
		return super.loadBase(baseActivity, map, GET_DAILY_AWARD_STATUS);
	}
}
