/*
 * Wraps the game endpoints, which sit under the ChengYu_lequ path rather than Core. Each method
 * builds a new string map holding only the values passed in and returns the JSONObject from the
 * inherited loadBase for its URL constant. None of them adds appID. The section calls (next, pass,
 * award), the rank list and the collection calls are separate requests, and nothing here enforces
 * an order between them.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.chengyu_lequ.activity.BaseActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class DataLoaderGame extends DataLoader {
	public static final String	GET_NEXT_SECTION					=	"https://www.api-server.example/ChengYu_lequ/client/game/getNextSection";
	public static final String	PASS_SECTION						=	"https://www.api-server.example/ChengYu_lequ/client/game/passSection";
	public static final String	GET_PASS_SECTION_AWARD				=	"https://www.api-server.example/ChengYu_lequ/client/game/getPassSectionAward";
	public static final String	GET_PASS_COUNT_RANK_LIST			=	"https://www.api-server.example/ChengYu_lequ/client/game/getPassCountRankList";
	public static final String	GET_CHENGYU_COLLECTION				=	"https://www.api-server.example/ChengYu_lequ/client/game/getChengyuCollection";
	public static final String	GET_CHENGYU_COLLECTION_LIST			=	"https://www.api-server.example/ChengYu_lequ/client/game/getChengyuCollectionList";
	public static final String	COLLECT_CHENGYU						=	"https://www.api-server.example/ChengYu_lequ/client/game/collectChengyu";

	/**
	 * 获取后续关卡
	 * @param baseActivity
	 * @return
	 */
	public JSONObject getNextSection(BaseActivity baseActivity) {
		HashMap<String, String> map = new HashMap<String, String>();
		return super.loadBase(baseActivity, map, GET_NEXT_SECTION);
	}
	/**
	 * 提交答案过关
	 * @param baseActivity
	 * @return
	 */
	public JSONObject passSection(BaseActivity baseActivity, String answerData) {
		HashMap<String, String> map = new HashMap<String, String>();
		// answerData is forwarded as one opaque string; its format is neither built nor checked
		// here.
		map.put("answerData", answerData);
		return super.loadBase(baseActivity, map, PASS_SECTION);
	}
	/**
	 * 领取闯关闯奖励
	 * @param baseActivity
	 * @return
	 */
	public JSONObject getPassSectionAward(BaseActivity baseActivity, String sectionID) {
		HashMap<String, String> map = new HashMap<String, String>();
		// The sectionID string picks which section's award to claim; it is not validated locally.
		map.put("sectionID", sectionID);
		return super.loadBase(baseActivity, map, GET_PASS_SECTION_AWARD);
	}
	/**
	 * 获取闯关排行榜
	 * @param baseActivity
	 * @return
	 */
	public JSONObject getPassCountRankList(BaseActivity baseActivity) {
		HashMap<String, String> map = new HashMap<String, String>();
		return super.loadBase(baseActivity, map, GET_PASS_COUNT_RANK_LIST);
	}
	/**
	 * 获取收集集的情况
	 * @param baseActivity
	 * @return
	 */
	public JSONObject getChengyuCollection(BaseActivity baseActivity) {
		HashMap<String, String> map = new HashMap<String, String>();
		return super.loadBase(baseActivity, map, GET_CHENGYU_COLLECTION);
	}
	/**
	 * 获取收集集的列表
	 * @param baseActivity
	 * @return
	 */
	public JSONObject getChengyuCollectionList(BaseActivity baseActivity, String collected, String pageNow, String pageSize) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Paging values are passed through as strings without checks.
		map.put("collected", collected);
		// With pageNow "1" and pageSize "20", both go out as those exact strings. A null argument
		// is stored as a null map value rather than dropped.
		map.put("pageNow", pageNow);
		map.put("pageSize", pageSize);
		return super.loadBase(baseActivity, map, GET_CHENGYU_COLLECTION_LIST);
	}
	/**
	 * 收集成语
	 * @param baseActivity
	 * @return
	 */
	public JSONObject collectChengyu(BaseActivity baseActivity, String chengyuID) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Collects one idiom by chengyuID. Calling it twice with the same ID sends two identical
		// requests, since nothing here tracks what was already collected.
		map.put("chengyuID", chengyuID);
		return super.loadBase(baseActivity, map, COLLECT_CHENGYU);
	}
}
