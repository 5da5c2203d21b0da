/*
 * Looks up a single configuration entry: getConfig sends the caller's key as configName to the
 * config URL through the inherited loadBase.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.chengyu_lequ.activity.BaseActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class DataLoaderCoreConfig extends DataLoader {
	public static final String	GET_CONFIG			=	"https://www.api-server.example/Core/client/config/getConfigDetail";

	public JSONObject getConfig(BaseActivity baseActivity, String configKey) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Unlike the award calls, no appID accompanies the key.
		map.put("configName", configKey);
		return super.loadBase(baseActivity, map, GET_CONFIG);
	}
}
