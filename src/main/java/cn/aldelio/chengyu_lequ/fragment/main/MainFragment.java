/*
 * Runs the main game screen. It loads a level into a grid view, then counts moves and timer ticks
 * while the player answers. When a level is solved it shows a result popup, from which a rewarded
 * video can earn coins. It also shows the coin balance, a withdrawal flow, payout-account editing,
 * a record list and a guide popup for a daily video reward and a comment task. Each server call
 * runs in a TaskUtil task and sends its JSONObject result to msgHandler, whose handleMessage
 * updates the views and shared fields. A self-reposting 10 ms Runnable drives the timer, and
 * background music follows a stored on/off switch.
 */
package cn.aldelio.chengyu_lequ.fragment.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.BaseActivity;
import cn.aldelio.chengyu_lequ.activity.main.LikeActivity;
import cn.aldelio.chengyu_lequ.fragment.BaseFragment;

import com.torderia.common.utils.DateUtil;
import com.torderia.common.utils.DisplayTool;
import com.torderia.common.utils.FileUtil;
import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.ToastUtil;
import com.torderia.common.utils.WXTool;
import com.torderia.common.utils.ad.ADListener;
import com.torderia.common.utils.ad.AdDelegater;
import com.torderia.common.utils.dataloader.DataLoaderCoreAccount;
import com.torderia.common.utils.dataloader.DataLoaderCoreAward;
import com.torderia.common.utils.dataloader.DataLoaderCoreUser;
import com.torderia.common.utils.dataloader.DataLoaderGame;
import com.torderia.common.utils.task.TaskDelegator;
import com.torderia.common.utils.task.TaskUtil;
import com.torderia.common.widget.ChengYuGridView;
import com.torderia.common.widget.ChengYuRequireWordsGridView;
import com.torderia.common.widget.popwindow.CommonPopupWindow;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views, popups, ad delegates and server payloads for the whole screen. Each show method
 * rebuilds its popup, and each close handler sets the popup field back to null. Later isShowing
 * checks rely on this to tell whether a popup is up.
 */
public class MainFragment extends BaseFragment {

    /**
     * Root view inflated in onCreateView. handleMessage, checkLimit and onResume all look views up
     * through it, so they assume onCreateView has already run.
     */
    View mainView = null;

    MediaPlayer mediaPlayer;
    /**
     * Puzzle grid filled by init from the level payload. It reports answers, finish, success and
     * failure back through a ResultListener, and its getSectionID is used when claiming the pass
     * award.
     */
    ChengYuGridView chengYuGridView;
    /**
     * Word-choice grid handed to chengYuGridView.init together with the level data.
     */
    ChengYuRequireWordsGridView chengYuRequireWordsGridView;
    /**
     * Handlers write into withdrawalDescPopup and setAccountPopup only while those popups are
     * showing. showGetAwardSuccess closes passSuccess only if it is still up.
     */
    CommonPopupWindow passSuccess;
    CommonPopupWindow awardPopup;
    CommonPopupWindow getAwardSuccess;
    CommonPopupWindow loginPopup;
    CommonPopupWindow chengyuDescPopup;
    CommonPopupWindow withdrawalPopup;
    CommonPopupWindow withdrawalDescPopup;
    CommonPopupWindow withdrawalRecordPopup;
    CommonPopupWindow setAccountPopup;
    /**
     * Rewarded video for the pass award. Its onAdReward callback requests the award for the level
     * currently held by the grid.
     */
    AdDelegater adDelegater;
    /**
     * Separate rewarded video for the daily reward. On reward it reports through
     * loadDailyAwardVideoDoneData instead of the pass-award call.
     */
    AdDelegater adDelegaterDailyRedpack;

    /**
     * Last level payload. showPassSuccess and showDesc read its chengyuList, and showDesc writes
     * each idiom's collected flag back into it, so reopening the description shows the toggled
     * state.
     */
    JSONObject sectionData;
    /**
     * List from the last record request. The adapter in showWithdrawalRecord reads it by position,
     * so it is set just before that popup opens.
     */
    JSONArray withdrawalRecordData;
    /**
     * Stored by loadGuideAwardData before it signals LOAD_GET_GUIDE_AWARD_DATA. Read afterwards by
     * showAwardGuide and by the daily-reward button's click handler.
     */
    JSONObject commentStatusData;
    JSONObject dailyRedpackData;

    /**
     * Coin balance from the last account reply. showWithdrawal prints it, and also prints it
     * divided by 10000 as money.
     */
    int coinBalance = 0;
    /**
     * Count of timer ticks since startTimer, with ticks scheduled 10 ms apart. Reported as
     * costTime when the grid finishes a level, and formatted with DateUtil.millToTime on the
     * labels.
     */
    private int time = 0;
    /**
     * Answers given in the current level. Reset to zero whenever a new level payload arrives, and
     * raised by one in onAnswer.
     */
    private int exCount = 0;
    /**
     * While true, the tick Runnable keeps reposting itself. startTimer sets it and stopTimer
     * clears it. onAnswer reads it so only the first answer starts the timer.
     */
    boolean isTimeRun = false;

    /**
     * When set, onResume calls loadData once and then clears it, so the reload is not repeated on
     * later resumes.
     */
    boolean needReload = false;

    /**
     * Message codes for msgHandler. Each loader puts one in msg.what with its JSON result in
     * msg.obj, and handleMessage switches on the code.
     */
    public static final int LOAD_NEXT_SECTION_DATA_OK = 101;
    public static final int SHOW_PASS_SUCCESS = 102;
    public static final int LOAD_WITHDRAWAL_TO_ALIPAY_DATA = 103;
    public static final int LOAD_WITHDRAWAL_RECORD_DATA = 104;
    public static final int LOAD_BIND_WX_PUB_STATUS_DATA = 105;
    public static final int LOAD_ACCOUNT_DATA = 106;
    public static final int LOAD_MARQUEE_DATA = 107;
    public static final int TIMER_RUN = 108;
    public static final int LOAD_COLLECT_CHENGYU_DATA = 109;
    public static final int SHOW_GET_AWARD_SUCCESS = 110;
    public static final int SHOW_LOGIN = 111;
    public static final int LOAD_USER_INFO_DATA = 112;
    public static final int LOAD_DAILY_AWARD_VIDEO_DONE_DATA = 113;
    public static final int LOAD_GET_DAILY_AWARD_DATA = 114;
    public static final int LOAD_GET_GUIDE_AWARD_DATA = 115;
    public static final int LOAD_ALIPAY_INFO_DATA = 116;
    public static final int LOAD_UPDATE_ALIPAY_INFO_DATA = 117;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the fragment, and every handleMessage branch runs there. The loaders send their
     * results here so that all view updates happen in one place.
     */
    private final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message's obj is cast to JSONObject. sendEmptyMessage leaves obj null, so
            // SHOW_PASS_SUCCESS, TIMER_RUN and the other signal codes never read data, while the
            // payload branches check it for null before use.
            JSONObject data = (JSONObject) msg.obj;
            // Any exception thrown in a branch is caught at the bottom and printed. This includes
            // a JSONException from a missing key. A bad payload therefore ends only its own
            // branch, and later messages are still handled.
            try {
                switch (msg.what) {
                    case LOAD_NEXT_SECTION_DATA_OK:
                        // Stored before any field is read, so the pass and description popups
                        // later use this same payload for the idiom list.
                        sectionData = data;
                        if (data != null) {
                            // A payload without totalPassSectionCount still loads the level; only
                            // the pass-count label switches to its no-data text.
                            if (data.has("totalPassSectionCount")) {
                                TextView tv_pass_count = mainView.findViewById(R.id.tv_pass_count);
                                tv_pass_count.setText("累计通关：" + data.getInt("totalPassSectionCount") + "关");
                            } else {
                                TextView tv_pass_count = mainView.findViewById(R.id.tv_pass_count);
                                tv_pass_count.setText("无通关数据");
                            }

                            // The top player's name, avatar, steps and time are each set only when
                            // their key is present, so a missing key leaves that label as it was
                            // from the previous level.
                            if (data.has("topUserNickname")) {
                                TextView top_user_title = mainView.findViewById(R.id.top_user_title);
                                top_user_title.setText(data.getString("topUserNickname"));
                            }

                            if (data.has("topUserHeadimg")) {
                                ImageView top_user_icon = mainView.findViewById(R.id.top_user_icon);
                                DisplayTool.loadRoundImage(getActivity(), data.getString("topUserHeadimg"), top_user_icon);
                            }

                            if (data.has("topUserExCount")) {
                                TextView top_ex_count = mainView.findViewById(R.id.top_ex_count);
                                top_ex_count.setText("步数：" + data.getString("topUserExCount"));
                            }

                            if (data.has("topUserCostTime")) {
                                TextView top_cost_time = mainView.findViewById(R.id.top_cost_time);
                                // topUserCostTime goes through DateUtil.millToTime, the same
                                // formatter the TIMER_RUN branch uses for the player's own tick
                                // count.
                                top_cost_time.setText("用时：" + DateUtil.millToTime(data.getInt("topUserCostTime")));
                            }

                            // Counters reset before the grid is rebuilt, so the new level starts
                            // from zero steps. The time label shows a raw 0 until the first tick
                            // replaces it with formatted text.
                            exCount = 0;
                            time = 0;
                            TextView user_ex_count = mainView.findViewById(R.id.user_ex_count);
                            user_ex_count.setText("步数：" + exCount);
                            TextView user_cost_time = mainView.findViewById(R.id.user_cost_time);
                            user_cost_time.setText("用时：" + time);

                            // init gives the grid the level data and the word grid. The listener
                            // below is how the grid drives the timer, the step count and the
                            // result popups.
                            chengYuGridView.init(data, (BaseActivity) getActivity(), chengYuRequireWordsGridView, new ChengYuGridView.ResultListener() {
                                @Override
                                public void onAnswer() {
                                    // The first answer starts the timer, so time spent before any
                                    // move is not counted. Later answers only add to exCount and
                                    // refresh its label.
                                    if (!isTimeRun) {
                                        startTimer();
                                    }
                                    exCount++;
                                    TextView user_ex_count = mainView.findViewById(R.id.user_ex_count);
                                    user_ex_count.setText("步数：" + exCount);
                                }

                                @Override
                                public HashMap<String, Integer> onFinish() {
                                    // Stopping here freezes time, so the map and the figures
                                    // showPassSuccess prints agree. Example: after 12 answers and
                                    // 900 ticks, the map holds exCount 12 and costTime 900.
                                    stopTimer();

                                    HashMap<String, Integer> map = new HashMap<String, Integer>();
                                    map.put("exCount", exCount);
                                    map.put("costTime", time);

                                    return map;
                                }

                                @Override
                                public void onSuccess() {
                                    // Sent through the handler instead of calling showPassSuccess
                                    // directly, so the popup is built in handleMessage after this
                                    // callback has returned.
                                    msgHandler.sendEmptyMessage(SHOW_PASS_SUCCESS);
                                }

                                @Override
                                public void onFail(String message) {
                                    ((BaseActivity) getActivity()).makeAlert("提示", message, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                }
                            });

                        } else {
                            // loadNextSectionData sends this code only with a non-null payload, so
                            // this toast covers a null sent from elsewhere.
                            makeToast("获取关卡数据异常");
                        }
                        break;
                    case SHOW_PASS_SUCCESS:
                        showPassSuccess();
                        break;
                    case LOAD_WITHDRAWAL_TO_ALIPAY_DATA:
                        try {
                            if (data != null) {
                                if (data.has("status")) {
                                    // Status 1 shows success. Status -1 opens the binding guide,
                                    // which fetches the binding status itself. Any other value
                                    // shows the server message or a generic failure text. A reply
                                    // without status shows nothing.
                                    int status = data.getInt("status");
                                    if (status == 1) {
                                        makeToast("提现成功");
                                    } else if (status == -1) {
                                        showWithdrawalDesc();
                                    } else {
                                        if (data.has("message")) {
                                            makeToast(data.getString("message"));
                                        } else {
                                            makeToast("提现失败");
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case LOAD_WITHDRAWAL_RECORD_DATA:
                        if (data != null) {
                            try {
                                // A list opens the record popup. Its adapter reads
                                // withdrawalRecordData, so the field must be assigned before
                                // showWithdrawalRecord runs.
                                if (data.has("list")) {
                                    JSONArray list = data.getJSONArray("list");
                                    withdrawalRecordData = list;
                                    showWithdrawalRecord();
                                } else {
                                    if (data.has("message")) {
                                        makeToast(data.getString("message"));
                                    } else {
                                        makeToast("解析异常");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case LOAD_BIND_WX_PUB_STATUS_DATA:
                        if (data != null) {
                            try {
                                if (data.has("status")) {
                                    int status = data.getInt("status");
                                    // The reply is dropped if the guide popup was closed before it
                                    // arrived. Status 1 shows the bound text, and every other
                                    // value shows the unbound text.
                                    if (withdrawalDescPopup != null && withdrawalDescPopup.isShowing()) {
                                        if (status == 1) {
                                            TextView textView = (TextView) withdrawalDescPopup.getContentView().findViewById(R.id.status);
                                            textView.setText("绑定状态：已绑定");
                                        } else {
                                            TextView textView = (TextView) withdrawalDescPopup.getContentView().findViewById(R.id.status);
                                            textView.setText("绑定状态：未绑定");
                                        }
                                    }
                                } else {
                                    if (data.has("message")) {
                                        makeToast(data.getString("message"));
                                    } else {
                                        makeToast("解析异常");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case LOAD_ACCOUNT_DATA:
                        if (data != null) {
                            try {
                                if (data.has("coin")) {
                                    // coinBalance changes only here. showWithdrawal reads it when
                                    // it opens, so a withdrawal popup already open keeps the older
                                    // figure.
                                    coinBalance = data.getInt("coin");
                                    TextView balance = mainView.findViewById(R.id.balance);
                                    balance.setText("" + coinBalance);
                                } else {
                                    if (data.has("message")) {
                                        makeToast(data.getString("message"));
                                    } else {
                                        makeToast("解析异常");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case LOAD_MARQUEE_DATA:
                        if (data != null) {
                            try {
                                if (data.has("list")) {
                                    data.getJSONArray("list");
                                } else {
                                    if (data.has("message")) {
                                        makeToast(data.getString("message"));
                                    } else {
                                        makeToast("解析异常");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case TIMER_RUN:
                        // Fires once per tick and rewrites the player's time label from the
                        // current tick count.
                        TextView user_cost_time = mainView.findViewById(R.id.user_cost_time);
                        user_cost_time.setText("用时：" + DateUtil.millToTime(time));
                        break;
                    case SHOW_GET_AWARD_SUCCESS:
                        // Without awardQuantity, the player is told the award failed and the next
                        // level loads at once, skipping the award popup entirely.
                        if (data != null && data.has("awardQuantity")) {
                            showGetAwardSuccess(data.getInt("awardQuantity"));
                        } else {
                            makeToast("获取奖励失败，进入下一关");
                            loadNextSectionData();
                        }
                        break;
                    case SHOW_LOGIN:
                        showLogin();
                        break;
                    case LOAD_USER_INFO_DATA:
                        try {
                            // Only a true hasBindWX is saved. A false or missing value leaves any
                            // previously stored value unchanged.
                            if (data != null && data.has("hasBindWX") && data.getBoolean("hasBindWX")) {
                                MyUtils.setLocalParam("hasBindWX", "true");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case LOAD_DAILY_AWARD_VIDEO_DONE_DATA:
                        if (data != null) {
                            try {
                                // Whatever the message, the guide data is reloaded. The award
                                // popup is then rebuilt with the new video count, or not shown at
                                // all if both tasks are finished.
                                if (data.has("message")) {
                                    makeToast(data.getString("message"));
                                } else {
                                    makeToast("解析异常");
                                }
                                loadGuideAwardData();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        break;
                    case LOAD_GET_DAILY_AWARD_DATA:
                        try {
                            if (data != null) {
                                if (data.has("status")) {
                                    // Status 1 also reloads the guide data so the popup reflects
                                    // the claim. Status -1 opens the binding guide, as in the
                                    // withdrawal branch.
                                    int status = data.getInt("status");
                                    if (status == 1) {
                                        makeToast("提现成功");
                                        loadGuideAwardData();
                                    } else if (status == -1) {
                                        showWithdrawalDesc();
                                    } else {
                                        if (data.has("message")) {
                                            makeToast(data.getString("message"));
                                        } else {
                                            makeToast("提现失败");
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case LOAD_GET_GUIDE_AWARD_DATA:
                        // View.post queues the runnable until mainView is attached, so
                        // showAwardGuide runs against an attached view even when the data arrives
                        // during startup.
                        mainView.post(new Runnable() {
                            @Override
                            public void run() {
                                showAwardGuide();
                            }
                        });
                        break;
                    case LOAD_ALIPAY_INFO_DATA:
                        if (data != null) {
                            try {
                                // Missing fields fall back to a placeholder text. The labels are
                                // filled only while setAccountPopup is showing, which is why the
                                // opener shows that popup before calling loadAlipayInfo.
                                String name = data.has("name") ? data.getString("name") : "未填写";
                                String account = data.has("account") ? data.getString("account") : "未填写";
                                if (setAccountPopup != null && setAccountPopup.isShowing()) {
                                    TextView tv_name = (TextView) setAccountPopup.getContentView().findViewById(R.id.name);
                                    tv_name.setText(name);
                                    TextView tv_account = (TextView) setAccountPopup.getContentView().findViewById(R.id.account);
                                    tv_account.setText(account);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, as a fragment's onCreateView must do.
        // checkLimit runs right after and needs mainView to exist.
        mainView = inflater.inflate(
                R.layout.main_fragment_game, container,
                false);

        checkLimit();

        chengYuGridView = mainView.findViewById(R.id.chengyu_layout);
        chengYuRequireWordsGridView = mainView.findViewById(R.id.require_words_layout);

        // The icon follows the stored switch. onResume sets it again and starts the music, so only
        // the icon is handled here.
        if ("off".equals(MyUtils.getLocalParam("voice_switch"))) {
            ImageView voice = mainView.findViewById(R.id.voice);
            voice.setImageResource(R.drawable.main_icon_voice_off);
        } else {
            ImageView voice = mainView.findViewById(R.id.voice);
            voice.setImageResource(R.drawable.main_icon_voice_on);
        }

        // Tapping flips the stored switch and plays or pauses the music to match. Any value other
        // than "off", including none stored yet, counts as on, so the first tap turns the sound
        // off.
        mainView.findViewById(R.id.voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("off".equals(MyUtils.getLocalParam("voice_switch"))) {
                    MyUtils.setLocalParam("voice_switch", "on");
                    ((ImageView) v).setImageResource(R.drawable.main_icon_voice_on);
                    // onResume creates mediaPlayer only when the switch is "on", so after a start
                    // with the sound off it is created here, or no music would start.
                    if (mediaPlayer == null) {
                        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.bg);
                        mediaPlayer.setLooping(true);
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                } else {
                    MyUtils.setLocalParam("voice_switch", "off");
                    ((ImageView) v).setImageResource(R.drawable.main_icon_voice_off);
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                }
            }
        });

        //设置图片滚动动画
        Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ani_rotate);
        // A linear interpolator keeps the rotation at constant speed across repeats of ani_rotate.
        rotateAnimation.setInterpolator(new LinearInterpolator());
        View redpack_light = mainView.findViewById(R.id.redpack_light);
        redpack_light.startAnimation(rotateAnimation);

        mainView.findViewById(R.id.balance_withdrawal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWithdrawal();
            }
        });

        // Redo stops the timer so no ticks from the abandoned attempt keep running. It then
        // requests the next level, whose arrival resets both counters.
        mainView.findViewById(R.id.redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTimer();
                loadNextSectionData();
            }
        });

        // After a close or a completed view, a new ad is cached so the next get_award tap has one
        // ready.
        adDelegater = new AdDelegater(getActivity(), new ADListener() {
            @Override
            public void onShow() {

            }

            @Override
            public void onError(AdDelegater adDelegater) {

            }

            @Override
            public void onClose() {
                adDelegater.cacheAd();
            }

            @Override
            public void onCache() {

            }

            // Runs when the viewer earns the reward. It asks the server for the award of the level
            // held in chengYuGridView and sends the reply to SHOW_GET_AWARD_SUCCESS even when it
            // is null, which that branch treats as a failed award.
            @Override
            public void onAdReward() {
                //加载奖励数据
                TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
                    @Override
                    public void processTask() {
                        DataLoaderGame dataLoaderGame = new DataLoaderGame();
                        JSONObject data = dataLoaderGame.getPassSectionAward((BaseActivity) getActivity(), "" + chengYuGridView.getSectionID());
                        Message msg = msgHandler.obtainMessage();
                        msg.what = SHOW_GET_AWARD_SUCCESS;
                        msg.obj = data;
                        msgHandler.sendMessage(msg);
                    }
                });

            }

            @Override
            public void onComplete() {
                adDelegater.cacheAd();
            }

            @Override
            public void onSkip() {

            }

            @Override
            public void onClick() {

            }
        });
        // Caches the first ad right away so a video is available as soon as the first level is
        // passed.
        adDelegater.cacheAd();

        // A second delegate, so the daily video's reward is reported to the daily endpoint instead
        // of triggering the pass award.
        adDelegaterDailyRedpack = new AdDelegater(getActivity(), new ADListener() {
            @Override
            public void onShow() {

            }

            @Override
            public void onError(AdDelegater adDelegater) {

            }

            @Override
            public void onClose() {
                adDelegaterDailyRedpack.cacheAd();
            }

            @Override
            public void onCache() {

            }

            @Override
            public void onAdReward() {
                // The reply is shown as a toast and triggers a reload of the guide data with the
                // new video count.
                loadDailyAwardVideoDoneData("1");

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSkip() {

            }

            @Override
            public void onClick() {

            }
        });
        // Cached up front, like the pass-award ad.
        adDelegaterDailyRedpack.cacheAd();

        // The level, balance and user info load first, followed by the guide data. The guide popup
        // appears only if a task remains open.
        loadData();
        loadGuideAwardData();

        return mainView;
    }

    /**
     * Reloads the level, the balance and the user info, each in its own task with its own message
     * code. Called at start, by both next buttons of the pass popup, and from onResume when
     * needReload is set.
     */
    @Override
    public void loadData() {
        super.loadData();
        loadNextSectionData();
        loadAccountData();
        loadUserInfoData();
    }

    /**
     * Fetches the next level. A null result sends no message, so the current level stays on screen
     * unchanged.
     */
    public void loadNextSectionData() {
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderGame dataLoaderGame = new DataLoaderGame();
                JSONObject data = dataLoaderGame.getNextSection((BaseActivity) getActivity());
                if (data != null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = LOAD_NEXT_SECTION_DATA_OK;
                    msg.obj = data;
                    msgHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Fetches the coin balance for the LOAD_ACCOUNT_DATA branch. Also called when the award popup
     * is built, so the balance label includes the new coins.
     */
    public void loadAccountData() {
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderCoreAccount dataLoaderAccount = new DataLoaderCoreAccount();
                JSONObject data = dataLoaderAccount.getAccountInfo((BaseActivity) getActivity());
                if (data != null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = LOAD_ACCOUNT_DATA;
                    msg.obj = data;
                    msgHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Fetches the user profile. Of its reply, only the hasBindWX flag is used.
     */
    public void loadUserInfoData() {
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderCoreUser dataLoaderUser = new DataLoaderCoreUser();
                JSONObject data = dataLoaderUser.getUserInfo((BaseActivity) getActivity());
                if (data != null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = LOAD_USER_INFO_DATA;
                    msg.obj = data;
                    msgHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Fetches the withdrawal records. The record popup opens only if the reply holds a list;
     * otherwise a message is shown.
     */
    public void loadWithdrawalRecordData() {
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderCoreAccount dataLoaderAccount = new DataLoaderCoreAccount();
                JSONObject data = dataLoaderAccount.getWithdrawalRecord((BaseActivity) getActivity(), "0", "100");
                if (data != null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = LOAD_WITHDRAWAL_RECORD_DATA;
                    msg.obj = data;
                    msgHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Fetches the account's binding status. Called when the binding guide opens and from its
     * refresh button.
     */
    public void loadBindWxPubStatusData() {
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderCoreAccount dataLoaderAccount = new DataLoaderCoreAccount();
                JSONObject data = dataLoaderAccount.getWxPubBindStatus((BaseActivity) getActivity());
                if (data != null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = LOAD_BIND_WX_PUB_STATUS_DATA;
                    msg.obj = data;
                    msgHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Reports a finished daily-reward video for the given adPlatform. The reply is toasted and
     * causes a reload of the guide data.
     */
    public void loadDailyAwardVideoDoneData(final String adPlatform) {
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderCoreAward dataLoaderAward = new DataLoaderCoreAward();
                JSONObject data = dataLoaderAward.dailyAwardVideoDone((BaseActivity) getActivity(), adPlatform);
                if (data != null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = LOAD_DAILY_AWARD_VIDEO_DONE_DATA;
                    msg.obj = data;
                    msgHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Sends both payout fields: the name URL-encoded as UTF-8 and the account as typed. It toasts
     * the reply text, or a failure text when there is none, then reloads the saved info so the
     * popup shows what the server now holds.
     */
    public void loadUpdateAlipayInfo(final String name, final String account) {
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                try {
                    DataLoaderCoreAccount dataLoaderAccount = new DataLoaderCoreAccount();
                    JSONObject data = dataLoaderAccount.setAlipayAccount((BaseActivity) getActivity(), URLEncoder.encode(name, "UTF-8"), account);
                    if (data != null && data.has("message")) {
                        makeToast(data.getString("message"));
                    } else {
                        makeToast("更新失败");
                    }
                    // Posting to msgHandler runs loadAlipayInfo on the handler's thread rather
                    // than from inside this task.
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadAlipayInfo();
                        }
                    });
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Claims the daily reward. The reply is handled in the LOAD_GET_DAILY_AWARD_DATA branch.
     */
    public void loadGetDailyAwardData() {
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderCoreAward dataLoaderAward = new DataLoaderCoreAward();
                JSONObject data = dataLoaderAward.getDailyAward((BaseActivity) getActivity());
                if (data != null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = LOAD_GET_DAILY_AWARD_DATA;
                    msg.obj = data;
                    msgHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Loads the comment-task status and the daily-reward status in one task. It signals the guide
     * popup only when both statuses are present and the pair is not the all-done pair.
     */
    public void loadGuideAwardData() {
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderCoreUser dataLoaderUser = new DataLoaderCoreUser();
                JSONObject commentStatusData = dataLoaderUser.getCommentStatus((BaseActivity) getActivity());

                DataLoaderCoreAward dataLoaderAward = new DataLoaderCoreAward();
                JSONObject dailyRedpackData = dataLoaderAward.getDailyAwardStatus((BaseActivity) getActivity());

                if (commentStatusData != null) {
                    try {
                        // The popup is skipped only when comment status is 3 and daily status is
                        // 2. Example: comment 3 with daily 1 still shows it, so the reward can be
                        // claimed; comment 3 with daily 2 does not. A null daily reply or a
                        // missing status also skips it.
                        if (commentStatusData.has("status")
                                && dailyRedpackData != null && dailyRedpackData.has("status")
                                && !(commentStatusData.getInt("status") == 3 && dailyRedpackData.getInt("status") == 2)) {
                            // The shared fields are written only on the path that shows the popup.
                            // showAwardGuide therefore reads the same pair that passed the check.
                            MainFragment.this.commentStatusData = commentStatusData;
                            MainFragment.this.dailyRedpackData = dailyRedpackData;
                            msgHandler.sendEmptyMessage(LOAD_GET_GUIDE_AWARD_DATA);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends the idiom id to the collect request. showDesc flips the local flag and icon right
     * after calling this.
     */
    public void loadCollectChengyuData(final String chengyu_id) {
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderGame dataLoaderGame = new DataLoaderGame();
                JSONObject data = dataLoaderGame.collectChengyu((BaseActivity) getActivity(), chengyu_id);
                if (data != null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = LOAD_COLLECT_CHENGYU_DATA;
                    msg.obj = data;
                    msgHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Fetches the saved payout name and account for the setAccountPopup labels.
     */
    public void loadAlipayInfo() {
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderCoreAccount dataLoaderAccount = new DataLoaderCoreAccount();
                JSONObject data = dataLoaderAccount.getAlipayInfo((BaseActivity) getActivity());
                if (data != null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = LOAD_ALIPAY_INFO_DATA;
                    msg.obj = data;
                    msgHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Hides the whole withdrawal area when MyUtils.isAdLimit reports a limit. It runs only from
     * onCreateView, so a later change shows only once the view is rebuilt.
     */
    private void checkLimit() {
        if (MyUtils.isAdLimit(getActivity())) {
            mainView.findViewById(R.id.withdrawal_layout).setVisibility(View.GONE);
        } else {
            mainView.findViewById(R.id.withdrawal_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Full-screen result popup that ignores outside taps, so the player must use close, one of the
     * next buttons, or the award video.
     */
    private void showPassSuccess() {
        passSuccess = null;
        passSuccess = new CommonPopupWindow.Builder(getActivity())
                .setView(R.layout.game_popup_get_pass_section_award)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {

                        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Nulling the field after dismiss lets the isShowing check in
                                // showGetAwardSuccess skip a popup that is already gone.
                                passSuccess.dismiss();
                                passSuccess = null;
                            }
                        });

                        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both next buttons reload the level, the balance and the user
                                // info, then close the popup.
                                loadData();
                                passSuccess.dismiss();
                                passSuccess = null;
                            }
                        });

                        view.findViewById(R.id.next2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadData();
                                passSuccess.dismiss();
                                passSuccess = null;
                            }
                        });

                        // With ads limited, the ad-off layout replaces the one that offers the
                        // award video.
                        if (MyUtils.isAdLimit(getActivity())) {
                            view.findViewById(R.id.layout_ad_on).setVisibility(View.GONE);
                            view.findViewById(R.id.layout_ad_off).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.layout_ad_on).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.layout_ad_off).setVisibility(View.GONE);
                        }

                        view.findViewById(R.id.get_award).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Starts the rewarded video. The award is claimed in the
                                // delegate's onAdReward, and this popup is closed when the award
                                // popup is built.
                                adDelegater.showVideoAd();
                            }
                        });

                        try {
                            // Each idiom fills a hidden text view named by its position: index 0
                            // uses tv_chengyu_1, index 1 uses tv_chengyu_2. The index is kept as
                            // the view's tag so showDesc finds the same entry in sectionData.
                            JSONArray chengyu_show = sectionData.getJSONArray("chengyuList");

                            for (int i = 0; i < chengyu_show.length(); i++) {
                                JSONObject chengyuObj = chengyu_show.getJSONObject(i);
                                JSONObject chengyu = chengyuObj.getJSONObject("chengyuData");
                                TextView textView = view.findViewById(getResources().getIdentifier(
                                        "tv_chengyu_" + (i + 1), "id",
                                        getContext().getPackageName()));
                                textView.setText(chengyu.getString("word"));
                                textView.setTag(i);
                                textView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDesc((Integer) v.getTag(), v);
                                    }
                                });
                                textView.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // These values were frozen by onFinish, so they match the figures the grid
                        // submitted.
                        TextView user_cost_time = view.findViewById(R.id.user_cost_time);
                        user_cost_time.setText("用时：" + DateUtil.millToTime(time));

                        TextView user_ex_count = view.findViewById(R.id.user_ex_count);
                        user_ex_count.setText("步数：" + exCount);
                    }
                })
                .setOutsideTouchable(false)
                .create();

        passSuccess.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the coins earned from the pass award.
     */
    private void showGetAwardSuccess(final int awardQuantity) {
        getAwardSuccess = null;

        getAwardSuccess = new CommonPopupWindow.Builder(getActivity())
                .setView(R.layout.game_popup_get_pass_section_award_success)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {
                        // The result popup is dismissed when this popup's content is set up, so
                        // the two never stack.
                        if (passSuccess != null && passSuccess.isShowing()) {
                            passSuccess.dismiss();
                            passSuccess = null;
                        }

                        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the level is reloaded here, because loadAccountData already
                                // ran when this popup was built.
                                loadNextSectionData();
                                getAwardSuccess.dismiss();
                                getAwardSuccess = null;
                            }
                        });

                        if (!MyUtils.isAdLimit(getActivity())) {
                            // A one-off delegate with no listener only fills the banner slot. It
                            // is skipped when ads are limited.
                            new AdDelegater(getActivity(), null).showBanner((LinearLayout) view.findViewById(R.id.ad_container));
                        }

                        TextView coin_quantity = (TextView) view.findViewById(R.id.coin_quantity);
                        coin_quantity.setText("+  " + awardQuantity);

                        TextView about_yuan = (TextView) view.findViewById(R.id.about_yuan);
                        // Coins convert at 10000 per unit using float division. Example: 3000
                        // coins show as 0.3, and 12345 show as 1.2345.
                        about_yuan.setText("≈  " + ((float) awardQuantity) / 10000 + "元");

                        loadAccountData();
                    }
                })
                .setOutsideTouchable(false)
                .create();

        getAwardSuccess.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Login prompt whose only control is close. It is opened by the SHOW_LOGIN branch.
     */
    private void showLogin() {
        loginPopup = null;
        loginPopup = new CommonPopupWindow.Builder(getActivity())
                .setView(R.layout.main_popup_login)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {

                        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loginPopup.dismiss();
                                loginPopup = null;
                            }
                        });
                    }
                })
                .setOutsideTouchable(false)
                .create();

        loginPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * index is the idiom's position in the level's chengyuList, taken from the tapped view's tag.
     * parentView anchors this small popup, which closes on an outside tap.
     */
    private void showDesc(final int index, View parentView) {
        chengyuDescPopup = null;
        chengyuDescPopup = new CommonPopupWindow.Builder(getActivity())
                .setView(R.layout.game_popup_jieda)
                .setWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {
                        try {
                            JSONArray chengyu_show = sectionData.getJSONArray("chengyuList");

                            JSONObject chengyuObj = chengyu_show.getJSONObject(index);
                            JSONObject chengyu = chengyuObj.getJSONObject("chengyuData");
                            TextView chengyuName = (TextView) view.findViewById(R.id.chengyu);
                            // Word, pinyin, meaning and source come from chengyuData. A missing
                            // key throws, and the catch below leaves the later fields and the
                            // collect button unset.
                            chengyuName.setText("成语：" + chengyu.getString("word") + "(" + chengyu.getString("pinyin") + ")");
                            TextView desc = (TextView) view.findViewById(R.id.desc);
                            desc.setText("释义：" + chengyu.getString("explanation"));
                            TextView derivation = (TextView) view.findViewById(R.id.derivation);
                            derivation.setText("出处：" + chengyu.getString("derivation"));

                            // A missing "collected" key counts as not collected, for the icon and
                            // for the tag below.
                            if (sectionData.getJSONArray("chengyuList").getJSONObject(index).has("collected")
                                    && sectionData.getJSONArray("chengyuList").getJSONObject(index).getInt("collected") == 1) {
                                ((ImageView) view.findViewById(R.id.collect)).setImageResource(R.drawable.main_icon_collected);
                            } else {
                                ((ImageView) view.findViewById(R.id.collect)).setImageResource(R.drawable.main_icon_uncollected);
                            }

                            // optInt returns 0 for a missing key, which matches the not-collected
                            // icon chosen above.
                            view.findViewById(R.id.collect).setTag(sectionData.getJSONArray("chengyuList").getJSONObject(index).optInt("collected"));
                            view.findViewById(R.id.collect).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The request goes out first, then the icon, the tag and
                                        // sectionData's flag flip without checking the reply.
                                        // Example: tag 1 becomes 0 with the empty icon, and a
                                        // second tap sends the request again and flips it back to
                                        // 1.
                                        loadCollectChengyuData(sectionData.getJSONArray("chengyuList").getJSONObject(index).getJSONObject("chengyuData").getString("id"));

                                        if (((Integer) v.getTag()).intValue() == 1) {
                                            ((ImageView) v).setImageResource(R.drawable.main_icon_uncollected);
                                            sectionData.getJSONArray("chengyuList").getJSONObject(index).put("collected", 0);
                                            v.setTag(0);
                                        } else {
                                            ((ImageView) v).setImageResource(R.drawable.main_icon_collected);
                                            sectionData.getJSONArray("chengyuList").getJSONObject(index).put("collected", 1);
                                            v.setTag(1);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setOutsideTouchable(true)
                .create();

        // showAsDropDown places the popup just below the tapped word.
        chengyuDescPopup.showAsDropDown(parentView);
    }

    /**
     * Full-screen withdrawal popup: it shows the balance, lets the player pick one of three tiers,
     * and sends the chosen amount.
     */
    private void showWithdrawal() {
        withdrawalPopup = null;
        withdrawalPopup = new CommonPopupWindow.Builder(getActivity())
                .setView(R.layout.main_popup_withdrawal)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View parent, int layoutResId) {
                        // Before any tier is picked, the 3000 tier is shown as selected and its
                        // amount is the one tagged for withdrawal.
                        parent.findViewById(R.id.withdrawal_to_wx).setTag(Integer.parseInt((String) parent.findViewById(R.id.withdrawal_3000).getTag()));
                        parent.findViewById(R.id.withdrawal_3000).setBackgroundResource(R.drawable.main_bg_withdrawal_quantity_selected);

                        parent.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                withdrawalPopup.dismiss();
                                withdrawalPopup = null;
                            }
                        });

                        // The account popup is shown before loadAlipayInfo runs, because the
                        // LOAD_ALIPAY_INFO_DATA branch fills the popup only while it is showing.
                        parent.findViewById(R.id.set_account).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showSetAccount();
                                loadAlipayInfo();
                            }
                        });

                        // Uses coinBalance as last loaded. The figure is not refreshed while this
                        // popup stays open.
                        TextView balance = (TextView) parent.findViewById(R.id.balance);
                        balance.setText("金币余额：" + coinBalance);

                        parent.findViewById(R.id.withdrawal_to_wx).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                withdrawalPopup.dismiss();
                                withdrawalPopup = null;
                            }
                        });

                        parent.findViewById(R.id.withdrawal_record).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The record popup opens only after the list arrives, on top of
                                // this one.
                                loadWithdrawalRecordData();
                            }
                        });

                        // Shared by the three tiers: it highlights the tapped tier and stores that
                        // tier's amount on withdrawal_to_wx. Each tier's tag must be a numeric
                        // string, or parseInt throws. Example: a tier tagged "10000" stores
                        // Integer 10000.
                        View.OnClickListener priceClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPrice(v.getId());
                                int quantity = Integer.parseInt((String) v.getTag());
                                parent.findViewById(R.id.withdrawal_to_wx).setTag(quantity);
                            }
                        };

                        TextView about_yuan = (TextView) parent.findViewById(R.id.about_yuan);
                        // Same rate as the award popup. Example: 25000 coins show as 2.5.
                        about_yuan.setText("≈  " + ((float) coinBalance) / 10000 + "元");

                        parent.findViewById(R.id.withdrawal_3000).setOnClickListener(priceClickListener);

                        parent.findViewById(R.id.withdrawal_10000).setOnClickListener(priceClickListener);

                        parent.findViewById(R.id.withdrawal_50000).setOnClickListener(priceClickListener);

                        // Sends the stored tier amount as a string, which is the default tier's
                        // amount if no other tier was picked. The reply is handled in the
                        // LOAD_WITHDRAWAL_TO_ALIPAY_DATA branch.
                        parent.findViewById(R.id.withdrawal_to_wx).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getTag() != null) {
                                    Integer quantity = (Integer) v.getTag();

                                    TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
                                        @Override
                                        public void processTask() {
                                            DataLoaderCoreAccount dataLoaderAccount = new DataLoaderCoreAccount();
                                            JSONObject data = dataLoaderAccount.withdrawalToAlipay((BaseActivity) getActivity(), "" + quantity.toString());
                                            if (data != null) {
                                                Message msg = msgHandler.obtainMessage();
                                                msg.what = LOAD_WITHDRAWAL_TO_ALIPAY_DATA;
                                                msg.obj = data;
                                                msgHandler.sendMessage(msg);
                                            }
                                        }
                                    });
                                } else {
                                    ToastUtil.show("请选择提现金额");
                                }

                            }
                        });
                    }
                })
                .setOutsideTouchable(false)
                .create();

        withdrawalPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the saved payout name and account, filled in later by the LOAD_ALIPAY_INFO_DATA
     * branch, with an edit dialog for each field.
     */
    private void showSetAccount() {
        setAccountPopup = null;
        setAccountPopup = new CommonPopupWindow.Builder(getActivity())
                .setView(R.layout.main_popup_alipay_info)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View parent, int layoutResId) {
                        parent.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setAccountPopup.dismiss();
                                setAccountPopup = null;
                            }
                        });

                        parent.findViewById(R.id.edit_name).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog starts from the label's current text. On submit both
                                // fields are sent, with the account taken from the popup's label
                                // as it stands, including a placeholder text if nothing was saved.
                                final EditText input = new EditText(getActivity());
                                TextView name = (TextView) parent.findViewById(R.id.name);
                                input.setText(name.getText().toString());

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("编辑姓名").setIcon(R.drawable.game_icon_lump).setView(input)
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setPositiveButton("提交", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String name = input.getText().toString();
                                        TextView account = (TextView) parent.findViewById(R.id.account);
                                        loadUpdateAlipayInfo(name, account.getText().toString());
                                    }
                                });
                                builder.show();
                            }
                        });

                        parent.findViewById(R.id.edit_account).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Mirrors the name editor: the edited account is sent together
                                // with the name currently shown.
                                final EditText input = new EditText(getActivity());
                                TextView account = (TextView) parent.findViewById(R.id.account);
                                input.setText(account.getText().toString());

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("编辑账号").setIcon(R.drawable.game_icon_lump).setView(input)
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setPositiveButton("提交", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String account = input.getText().toString();
                                        TextView name = (TextView) parent.findViewById(R.id.name);
                                        loadUpdateAlipayInfo(name.getText().toString(), account);
                                    }
                                });
                                builder.show();
                            }
                        });
                    }
                })
                .setOutsideTouchable(false)
                .create();

        setAccountPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Guide popup for the comment task and the daily video reward. It is rebuilt each time a guide
     * load passes its check.
     */
    private void showAwardGuide() {
        // A popup still up from an earlier load is closed first, so repeated guide loads leave
        // only one on screen.
        if (awardPopup != null && awardPopup.isShowing()) {
            awardPopup.dismiss();
        }
        awardPopup = null;
        awardPopup = new CommonPopupWindow.Builder(getActivity())
                .setView(R.layout.main_popup_award)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {
                        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                awardPopup.dismiss();
                                awardPopup = null;
                            }
                        });

                        try {
                            if (commentStatusData != null && commentStatusData.has("stautsName")) {
                                TextView status = (TextView) view.findViewById(R.id.comment_status);
                                status.setText("状态：" + commentStatusData.getString("stautsName"));
                                // Comment status 3 hides the comment row, the same value
                                // loadGuideAwardData treats as done.
                                if (commentStatusData.getInt("status") == 3) {
                                    view.findViewById(R.id.comment_layout).setVisibility(View.GONE);
                                } else {
                                    view.findViewById(R.id.comment_layout).setVisibility(View.VISIBLE);
                                }
                            }

                            // Daily status 2 hides the daily row. Status 1 relabels the button to
                            // claim, and any other status keeps the video prompt. The label shows
                            // progress as videoCount/requireVideoCount, for example 2/5.
                            if (dailyRedpackData != null && dailyRedpackData.has("videoCount")) {
                                if (dailyRedpackData.getInt("status") == 2) {
                                    view.findViewById(R.id.daily_redpack_layout).setVisibility(View.GONE);
                                } else {
                                    view.findViewById(R.id.daily_redpack_layout).setVisibility(View.VISIBLE);
                                    if (dailyRedpackData.getInt("status") == 1) {
                                        Button button = (Button) view.findViewById(R.id.get_daily_redpack);
                                        button.setText("领取奖励");
                                    }
                                }
                                TextView daily_redpack_status = (TextView) view.findViewById(R.id.daily_redpack_status);
                                daily_redpack_status.setText("观看视频领取(" + dailyRedpackData.getString("videoCount") + "/" + dailyRedpackData.getString("requireVideoCount") + ")");
                            }

                            view.findViewById(R.id.get_daily_redpack).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The button acts on the stored status: 1 claims the reward, 0
                                    // plays the daily video, and any other value does nothing.
                                    try {
                                        if (dailyRedpackData != null && dailyRedpackData.has("status")) {
                                            if (dailyRedpackData.getInt("status") == 1) {
                                                loadGetDailyAwardData();
                                            } else if (dailyRedpackData.getInt("status") == 0) {
                                                adDelegaterDailyRedpack.showVideoAd();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            view.findViewById(R.id.go_to_comment).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens LikeActivity for the comment task. The popup's status
                                    // text changes only on a later guide load.
                                    Intent intent = new Intent(getActivity(), LikeActivity.class);
                                    startActivity(intent);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setOutsideTouchable(false)
                .create();

        awardPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Full-screen list of withdrawal records backed by withdrawalRecordData.
     */
    private void showWithdrawalRecord() {
        withdrawalRecordPopup = null;
        withdrawalRecordPopup = new CommonPopupWindow.Builder(getActivity())
                .setView(R.layout.main_popup_withdrawal_record)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {
                        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                withdrawalRecordPopup.dismiss();
                                withdrawalRecordPopup = null;
                            }
                        });

                        ListView listView = (ListView) view.findViewById(R.id.list);

                        listView.setAdapter(new MyAdapter(getActivity()));
                    }

                    // Reads rows straight from withdrawalRecordData by position, without keeping a
                    // copy of the list.
                    class MyAdapter extends BaseAdapter {
                        private LayoutInflater mInflater;

                        public MyAdapter(Context context) {
                            this.mInflater = LayoutInflater.from(context);
                        }

                        @Override
                        public int getCount() {
                            // The row count follows the list set in the
                            // LOAD_WITHDRAWAL_RECORD_DATA branch, so an empty list shows no rows.
                            return withdrawalRecordData.length();
                        }

                        @Override
                        public Object getItem(int position) {
                            return null;
                        }

                        @Override
                        public long getItemId(int position) {
                            return 0;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Recycled rows keep their ViewHolder in the tag, so findViewById runs
                            // only when a row is first inflated.
                            ViewHolder holder = null;
                            if (convertView == null) {
                                holder = new ViewHolder();

                                convertView = mInflater.inflate(R.layout.main_cell_withdrawal_record, null);
                                holder.status = (TextView) convertView.findViewById(R.id.status);
                                holder.message = (TextView) convertView.findViewById(R.id.message);
                                holder.time = (TextView) convertView.findViewById(R.id.time);

                                convertView.setTag(holder);
                            } else {
                                holder = (ViewHolder) convertView.getTag();
                            }

                            // Each field is set only when present. Because rows are recycled, a
                            // missing key leaves the text from that row view's previous use.
                            try {
                                if (withdrawalRecordData.getJSONObject(position).has("status")) {
                                    holder.status.setText(withdrawalRecordData.getJSONObject(position).getString("status"));
                                }
                                if (withdrawalRecordData.getJSONObject(position).has("message")) {
                                    holder.message.setText(withdrawalRecordData.getJSONObject(position).getString("message"));
                                }
                                if (withdrawalRecordData.getJSONObject(position).has("time")) {
                                    holder.time.setText(withdrawalRecordData.getJSONObject(position).getString("time"));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            return convertView;
                        }

                        class ViewHolder {
                            public TextView status;
                            public TextView message;
                            public TextView time;
                        }
                    }

                })
                .setOutsideTouchable(false)
                .create();

        withdrawalRecordPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Binding guide shown when a withdrawal or claim returns status -1. It fetches the binding
     * status right after it opens.
     */
    private void showWithdrawalDesc() {
        withdrawalDescPopup = null;
        withdrawalDescPopup = new CommonPopupWindow.Builder(getActivity())
                .setView(R.layout.main_popup_withdrawal_desc)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {
                        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                withdrawalDescPopup.dismiss();
                                withdrawalDescPopup = null;
                            }
                        });

                        view.findViewById(R.id.save_qr).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Saves the bundled QR drawable as wx_pub_qr.jpg through FileUtil,
                                // then tells the player it was saved.
                                BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.wx_pub_qrcode);
                                FileUtil.savePic(bitmapDrawable
                                        .getBitmap(), "wx_pub_qr.jpg");
                                makeToast("二维码已保存，请去微信扫码关注");
                            }
                        });

                        view.findViewById(R.id.go_to_wx).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WXTool.goToWxScan(getActivity());
                            }
                        });

                        view.findViewById(R.id.refresh_status).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Fetches the status again. The reply updates the label only while
                                // this popup is open.
                                loadBindWxPubStatusData();
                            }
                        });

                        view.findViewById(R.id.withdrawal).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                withdrawalDescPopup.dismiss();
                                withdrawalDescPopup = null;
                            }
                        });
                    }
                })
                .setOutsideTouchable(false)
                .create();

        withdrawalDescPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // Called after showAtLocation, so the popup is already showing when the reply's isShowing
        // check runs.
        loadBindWxPubStatusData();
    }

    /**
     * Resets all three tier backgrounds, then marks the one with the given id. Does nothing while
     * the withdrawal popup is closed.
     */
    public void showPrice(int id) {
        if (withdrawalPopup == null) return;
        withdrawalPopup.getContentView().findViewById(R.id.withdrawal_3000).setBackgroundResource(R.drawable.main_bg_withdrawal_quantity_unselected);
        withdrawalPopup.getContentView().findViewById(R.id.withdrawal_10000).setBackgroundResource(R.drawable.main_bg_withdrawal_quantity_unselected);
        withdrawalPopup.getContentView().findViewById(R.id.withdrawal_50000).setBackgroundResource(R.drawable.main_bg_withdrawal_quantity_unselected);
        withdrawalPopup.getContentView().findViewById(id).setBackgroundResource(R.drawable.main_bg_withdrawal_quantity_selected);
    }

    /**
     * When the switch is on, restarts the music, creating the player on first use. It also syncs
     * the icon and runs a pending reload.
     */
    @Override
    public void onResume() {
        super.onResume();

        if ("on".equals(MyUtils.getLocalParam("voice_switch"))) {
            if (mediaPlayer == null) {
                // A failure while creating the player is printed and leaves mediaPlayer null; the
                // null check below then skips start.
                try {
                    mediaPlayer = MediaPlayer.create(getActivity(), R.raw.bg);
                    mediaPlayer.setLooping(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ImageView voice = mainView.findViewById(R.id.voice);
            voice.setImageResource(R.drawable.main_icon_voice_on);
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } else {
            ImageView voice = mainView.findViewById(R.id.voice);
            voice.setImageResource(R.drawable.main_icon_voice_off);
        }

        if (needReload) {
            loadData();
            needReload = false;
        }

        MyUtils.isAdLimit(getActivity());
    }

    /**
     * Pauses rather than stops, so onResume can start the same player again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Stops and releases the player, then nulls it so a later resume creates a fresh one instead
     * of touching a released instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The self-reposting tick would otherwise outlive the fragment.
        stopTimer();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Resets the count to zero only when the timer is idle; a call while it runs changes nothing.
     * The first tick comes about 10 ms later.
     */
    public void startTimer() {
        if (!isTimeRun) {
            time = 0;
            isTimeRun = true;
            msgHandler.postDelayed(timeControl, 10);
        }
    }

    /**
     * Leaves time as it is, so the last count can still be shown and reported after stopping.
     */
    public void stopTimer() {
        isTimeRun = false;
        msgHandler.removeCallbacks(timeControl);
    }

    // Ticks every 10 ms while the timer runs and refreshes the elapsed-time label
    Runnable timeControl = new Runnable() {

        @Override
        public void run() {
            // The flag is checked on each tick, so a tick that runs after stopTimer does nothing.
            // Each live tick adds one, sends TIMER_RUN to refresh the label, and reposts itself.
            // Example: after 100 ticks, time is 100.
            if (isTimeRun) {
                time++;
                Message msg = msgHandler.obtainMessage();
                msg.what = TIMER_RUN;
                msgHandler.sendMessage(msg);
                msgHandler.postDelayed(timeControl, 10);
            }
        }

    };

}
