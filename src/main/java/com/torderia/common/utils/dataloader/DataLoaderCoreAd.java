/*
 * CPA task calls against the Core backend: fetching the task list and a task's detail, reporting
 * step progress (setup done, trial done, text input, file upload) and claiming the award for a
 * parentID and subID pair. Every method builds a fresh parameter map from the IDs exactly as the
 * caller passes them and posts it to one fixed URL, returning parsed JSON or null. Only
 * cpaStepUpload differs: it goes through loadBaseImage, so its fileType must be "png" or "jpg".
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.chengyu_lequ.activity.BaseActivity;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class DataLoaderCoreAd extends DataLoader {

	/**
	 * Same layout as the account URLs: HOST_NAME, then PROJECT_NAME_CORE, then a /client/ad/ path.
	 */
	public static final String GET_CPA_LIST = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/getCpaList";
	public static final String GET_CPA_DETAIL = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/getCpaDetail";
	public static final String CPA_STEP_SETUP_DONE = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/cpaStepSetupDone";
	public static final String CPA_STEP_TRY_DONE = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/cpaStepTryDone";
	public static final String CPA_STEP_INPUT = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/cpaStepInput";
	public static final String CPA_STEP_UPLOAD = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/cpaStepUpload";
	public static final String GET_CPA_SUB_AWARD = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/getCpaSubAward";


	/**
	 * 获取CPA任务列表
	 */
	public JSONObject getCpaList(BaseActivity baseActivity) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		jsonObj = super.loadBase(baseActivity, params, GET_CPA_LIST);

		return jsonObj;
	}


	/**
	 * 获取CPA任务详情
	 */
	public JSONObject getCpaDetail(BaseActivity baseActivity, String parentID) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		// parentID alone selects the task here; the step calls below add subID and stepID.
		params.put("parentID", parentID);
		jsonObj = super.loadBase(baseActivity, params, GET_CPA_DETAIL);

		return jsonObj;
	}


	/**
	 * CPA步骤设置完成
	 */
	public JSONObject cpaStepSetupDone(BaseActivity baseActivity, String parentID,
									   String subID, String stepID) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("parentID", parentID);
		params.put("subID", subID);
		params.put("stepID", stepID);
		jsonObj = super.loadBase(baseActivity, params, CPA_STEP_SETUP_DONE);

		return jsonObj;
	}


	/**
	 * CPA步骤试用完成
	 */
	public JSONObject cpaStepTryDone(BaseActivity baseActivity, String parentID,
									 String subID, String stepID, String useageTime) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("parentID", parentID);
		params.put("subID", subID);
		params.put("stepID", stepID);
		// useageTime is sent as the caller's string under exactly that key; no unit or format is
		// applied here.
		params.put("useageTime", useageTime);
		jsonObj = super.loadBase(baseActivity, params, CPA_STEP_TRY_DONE);

		return jsonObj;
	}


	/**
	 * CPA步骤文本框输入
	 */
	public JSONObject cpaStepInput(BaseActivity baseActivity, String parentID,
								   String subID, String stepID, String input) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("parentID", parentID);
		params.put("subID", subID);
		params.put("stepID", stepID);
		// The user's text is sent unchanged under "input".
		params.put("input", input);
		jsonObj = super.loadBase(baseActivity, params, CPA_STEP_INPUT);

		return jsonObj;
	}


	/**
	 * CPA步骤文件上传
	 */
	public JSONObject cpaStepUpload(BaseActivity baseActivity, String parentID,
									String subID, String stepID, String fileType, File file) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("parentID", parentID);
		params.put("subID", subID);
		params.put("stepID", stepID);
		// A fileType other than "png" or "jpg" returns a JSONObject holding only "message", and no
		// upload happens. Otherwise the three IDs are passed both in the URL query and to the
		// upload call.
		jsonObj = super.loadBaseImage(baseActivity, params, CPA_STEP_UPLOAD, fileType, file);

		return jsonObj;
	}


	/**
	 * 获取CPA任务获得的金币
	 */
	public JSONObject getCpaSubAward(BaseActivity baseActivity, String parentID,
									 String subID) {
		JSONObject jsonObj = null;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("parentID", parentID);
		params.put("subID", subID);
		// The award is identified by parentID and subID only, with no stepID.
		jsonObj = super.loadBase(baseActivity, params, GET_CPA_SUB_AWARD);

		return jsonObj;
	}

}
