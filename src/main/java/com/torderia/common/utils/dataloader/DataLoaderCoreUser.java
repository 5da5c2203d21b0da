/*
 * Wraps user-account endpoints under the Core path. Every method builds a new string map and
 * delegates to an inherited loader with one URL constant. addCommentEvidence goes through
 * loadBaseImage so it can attach a file, and the others go through loadBase. Only the two comment
 * methods add the fixed appID: getUserInfo and autoRegist send an empty map, and feedback sends
 * only its content.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.chengyu_lequ.activity.BaseActivity;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class DataLoaderCoreUser extends DataLoader {
	public static final String	AUTO_REGIST					=	"https://www.api-server.example/Core/client/user/autoRegist";
	public static final String	GET_USER_INFO				=	"https://www.api-server.example/Core/client/user/getUserInfo";
	public static final String	GET_COMMENT_STATUS			=	"https://www.api-server.example/Core/client/user/getCommentStatus";
	public static final String	ADD_COMMENT_EVIDENCE		=	"https://www.api-server.example/Core/client/user/addCommentEvidence";
	public static final String	FEEDBACK					=	"https://www.api-server.example/Core/client/user/feedback";
	
	/**
	 * 提交评论凭证
	 * @param baseActivity
	 * @return
	 */
	public JSONObject addCommentEvidence(BaseActivity baseActivity, File file) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("appID", "YOUR_APP_ID");
		// The file is handed on with the fixed type label jpg whatever its real extension,
		// together with the appID map.
		return super.loadBaseImage(baseActivity, map, ADD_COMMENT_EVIDENCE, "jpg", file);
	}
	
	/**
	 * 获取用户的评论状态
	 * @param baseActivity
	 * @return
	 */
	public JSONObject getCommentStatus(BaseActivity baseActivity) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("appID", "YOUR_APP_ID");
		return super.loadBase(baseActivity, map, GET_COMMENT_STATUS);
	}
	
	/**
	 * 获取用户信息
	 * @param baseActivity
	 * @return
	 */
	public JSONObject getUserInfo(BaseActivity baseActivity) {
		HashMap<String, String> map = new HashMap<String, String>();
		// An empty map still goes through loadBase, so this call adds no parameters of its own.
		return super.loadBase(baseActivity, map, GET_USER_INFO);
	}

	/**
	 * 自动注册，获取用户ID
	 * @param baseActivity
	 * @return
	 */
	public JSONObject autoRegist(BaseActivity baseActivity) {
		HashMap<String, String> map = new HashMap<String, String>();
		return super.loadBase(baseActivity, map, AUTO_REGIST);
	}

	/**
	 * 提交用户反馈意见
	 * @param baseActivity
	 * @return
	 */
	public JSONObject feedback(BaseActivity baseActivity, String content) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Content is passed as given; null or empty text is not filtered here.
		map.put("content", content);
		return super.loadBase(baseActivity, map, FEEDBACK);
	}
}
