/*
 * Shows the player's personal page: nickname and avatar, idiom counts, a pass-count ranking list,
 * a privacy-agreement popup, a feedback dialog, and a paged popup of idioms with a detail popup
 * for each one. All five load methods wrap their server calls in TaskUtil.loadingTask. Apart from
 * feedback, whose reply is toasted directly, each load method posts its reply as a Message to
 * msgHandler, and a switch on the message code updates views or the shared JSONArrays. The two
 * adapters read rankData and collectionData directly, so the handler replaces an array and then
 * tells the matching adapter to redraw. onResume calls loadData each time, while the collection
 * popup does its own paging through pageNow, pageSize and collectedType.
 */
package cn.aldelio.chengyu_lequ.fragment.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.BaseActivity;
import cn.aldelio.chengyu_lequ.app.AppController;
import cn.aldelio.chengyu_lequ.fragment.BaseFragment;

import com.torderia.common.utils.DisplayTool;
import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.dataloader.DataLoaderCoreUser;
import com.torderia.common.utils.dataloader.DataLoaderGame;
import com.torderia.common.utils.task.TaskDelegator;
import com.torderia.common.utils.task.TaskUtil;
import com.torderia.common.widget.ProgressWebView;
import com.torderia.common.widget.popwindow.CommonPopupWindow;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler cases that touch views look them up through mainView, so they rely on onCreateView
 * having inflated it first.
 */
public class PersonalFragment extends BaseFragment {
    /**
     * Message codes for msgHandler. Loaders post the LOAD_* codes with the reply JSONObject in
     * obj. RANK_DATA_CHANGE and INVITE_DATA_CHANGE are posted by the handler itself after it
     * refills an array, so the redraw runs as a separate message.
     */
    protected static final int LOAD_USER_INFO_DATA_OK = 1;
    protected static final int LOAD_INVITE_INFO_DATA_OK = 2;
    protected static final int INVITE_DATA_CHANGE = 3;
    protected static final int RANK_DATA_CHANGE = 4;
    protected static final int LOAD_RANK_DATA_OK = 5;
    protected static final int LOAD_CHENGYU_COLLECTION_DATA = 6;
    protected static final int LOAD_CHENGYU_COLLECTED_LIST_DATA = 7;
    protected static final int LOAD_COLLECT_CHENGYU_DATA = 8;
    protected static final int LOAD_FEEDBACK_DATA = 9;


    /**
     * Created in onCreateView and bound to the rank ListView; it redraws from rankData whenever
     * RANK_DATA_CHANGE arrives.
     */
    RankAdapter adapterRank;
    /**
     * Stays null until the collection popup builds its grid, so the list case checks it before
     * notifying. Each rebuild of the popup replaces it with a new instance.
     */
    CollectedAdapter adapterCollected;

    /**
     * The inflated page layout, kept so handler cases can find views after onCreateView has
     * returned.
     */
    View mainView = null;

    /**
     * Backing data for the adapters. getCount reads length() on each call, so replacing an array
     * and then notifying is enough for a redraw. inviteData is only ever appended to.
     */
    JSONArray rankData = new JSONArray();
    JSONArray inviteData = new JSONArray();
    JSONArray collectionData = new JSONArray();

    /**
     * Each popup field holds the window most recently built by its show method, so buttons inside
     * that popup can dismiss it.
     */
    CommonPopupWindow privatePopWindow;
    CommonPopupWindow collectedRecordPopWindow;
    CommonPopupWindow chengyuDescPopup;

    /**
     * Paging state of the collection popup. pageNow is a zero-based page index and pageSize the
     * page length, both sent as strings. collectedType picks the list: "1" goes with the title
     * 通关成语 and "0" with 收藏成语.
     */
    int pageNow = 0;
    int pageSize = 20;
    String collectedType = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the host attaches the returned view itself.
        mainView = inflater.inflate(R.layout.main_fragment_personal, container, false);

        mainView.findViewById(R.id.tv_private).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivate();
            }
        });
        // Opening the popup and requesting the list are two separate steps. pageNow is not reset
        // here, so reopening the popup asks for the page that was last viewed.
        mainView.findViewById(R.id.collected_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCollectionRecord();
                loadCollectedListData(collectedType);
            }
        });

        //列表
        ListView listRank=(ListView)mainView.findViewById(R.id.list);
        // The rank list starts empty, since rankData begins as an empty array. It fills when
        // loadData's rank reply arrives.
        adapterRank=new RankAdapter(getActivity());
        listRank.setAdapter(adapterRank);

        mainView.findViewById(R.id.tv_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh EditText is made for each dialog and captured by the submit listener,
                // which reads its text only when the button is pressed.
                final EditText input = new EditText(getActivity());
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("意见反馈").setIcon(android.R.drawable.ic_dialog_info).setView(input)
                        .setNegativeButton("取消", null);
                alertDialog.setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String feedback = input.getText().toString();
                        // Empty text only shows a prompt, and no request is sent.
                        if (feedback.length() == 0) {
                            makeToast("请输入要反馈的意见！");
                            return;
                        }
                        // The raw text is passed on as typed; URL-encoding happens inside
                        // loadFeedbackData.
                        loadFeedbackData(feedback);
                        dialog.dismiss();
                    }

                });
                alertDialog.show();

            }
        });

        return mainView;
    }

    /**
     * Because the reload runs here, the header, ranking and counts are requested again each time
     * the page comes back into view.
     */
    public void onResume() {
        super.onResume();
        loadData();
    }
    /**
     * Sends three requests one after another inside a single task: user info, the pass-count
     * ranking, then the idiom counts. Each reply is posted to msgHandler as soon as it returns,
     * including null, and the handler cases check for null themselves. An exception from any
     * request skips the ones after it, because all three share one try.
     */
    public void loadData(){
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                try{
                    //请求角色详细信息
                    DataLoaderCoreUser dataLoaderCoreUser = new DataLoaderCoreUser();
                    JSONObject obj = dataLoaderCoreUser.getUserInfo((BaseActivity)getActivity());
                    // obtainMessage takes a pooled Message that already targets msgHandler, so
                    // sendMessage delivers it to handleMessage.
                    Message msg = msgHandler.obtainMessage();
                    msg.obj = obj;
                    msg.what = LOAD_USER_INFO_DATA_OK;
                    msgHandler.sendMessage(msg);
                    DataLoaderGame dataLoaderGame = new DataLoaderGame();
                    JSONObject obj3 = dataLoaderGame.getPassCountRankList((BaseActivity)getActivity());
                    Message msg3 = msgHandler.obtainMessage();
                    msg3.obj = obj3;
                    msg3.what = LOAD_RANK_DATA_OK;
                    msgHandler.sendMessage(msg3);

                    // Uses the same reply code as loadCollectionData, so both refresh the counts
                    // through one handler case.
                    DataLoaderGame dataLoaderGame2 = new DataLoaderGame();
                    JSONObject obj4 = dataLoaderGame2.getChengyuCollection((BaseActivity)getActivity());
                    Message msg4 = msgHandler.obtainMessage();
                    msg4.obj = obj4;
                    msg4.what = LOAD_CHENGYU_COLLECTION_DATA;
                    msgHandler.sendMessage(msg4);
                }catch (Exception e){

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Refreshes only the idiom counts. Unlike loadData, it posts nothing when the reply is null.
     */
    public void loadCollectionData(){
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderGame dataLoaderGame = new DataLoaderGame();
                JSONObject obj4 = dataLoaderGame.getChengyuCollection((BaseActivity)getActivity());
                if(obj4 != null) {
                    Message msg4 = msgHandler.obtainMessage();
                    msg4.what = LOAD_CHENGYU_COLLECTION_DATA;
                    msg4.obj = obj4;
                    msgHandler.sendMessage(msg4);
                }
            }
        });
    }

    /**
     * Sends the feedback and shows the outcome itself, without going through msgHandler. The text
     * is URL-encoded as UTF-8 first, so a space becomes + and each Chinese character becomes three
     * %XX escapes.
     */
    public void loadFeedbackData(final String content){
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderCoreUser dataLoaderCoreUser = new DataLoaderCoreUser();
                try {
                    JSONObject obj = dataLoaderCoreUser.feedback((BaseActivity)getActivity(), URLEncoder.encode(content, "utf-8"));
                    // A null reply shows nothing here. A reply with a message key shows that text,
                    // and any other reply shows a fixed network-failure notice.
                    if(obj != null) {
                        if(obj.has("message")) {
                            makeToast(obj.getString("message"));
                        } else {
                            makeToast("网络异常，反馈失败");
                        }
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests one page of the list chosen by collected, using the current pageNow and pageSize;
     * for example, pageNow 2 with pageSize 20 sends "2" and "20". A null reply is dropped, so the
     * grid keeps its previous page while pageNow has already changed.
     */
    public void loadCollectedListData(final String collected){
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderGame dataLoaderGame = new DataLoaderGame();
                JSONObject obj4 = dataLoaderGame.getChengyuCollectionList((BaseActivity)getActivity(), collected, pageNow + "", pageSize + "");
                if(obj4 != null) {
                    Message msg4 = msgHandler.obtainMessage();
                    msg4.what = LOAD_CHENGYU_COLLECTED_LIST_DATA;
                    msg4.obj = obj4;
                    msgHandler.sendMessage(msg4);
                }
            }
        });
    }

    /**
     * Receives the loader replies and applies them to the views. The no-argument constructor binds
     * it to the Looper of the thread that builds the fragment. Each case casts obj to JSONObject,
     * which is null for the redraw codes sent with sendEmptyMessage.
     */
    private final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final JSONObject result = (JSONObject) msg.obj;
            int what=msg.what;
            JSONArray array;
            switch (what) {
                // Updates the header with the nickname and round avatar when they are present.
                // When hasBindWX is true, the flag is saved locally as the string "true" and the
                // login area is hidden. A false or missing flag leaves the area as it is.
                case LOAD_USER_INFO_DATA_OK:
                    if (result != null) {
                        try {
                            if(result.has("nickname")) {
                                TextView nicknameTextView = (TextView) mainView.findViewById(R.id.user_title);
                                nicknameTextView.setText(result.getString("nickname"));
                            }
                            if(result.has("headimg")) {
                                DisplayTool.loadRoundImage(getActivity(), result.getString("headimg"), (ImageView) mainView.findViewById(R.id.user_icon));
                            }

                            if(result.has("hasBindWX") && result.getBoolean("hasBindWX")) {
                                MyUtils.setLocalParam("hasBindWX", "true");
                                mainView.findViewById(R.id.login_layout).setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case LOAD_RANK_DATA_OK:
                    // loadData posts a failed request's null too; the loader has toasted it already.
                    if (result == null) break;
                    try {
                        // Each reply replaces rankData: loadData runs on every resume and gets the
                        // whole list. A redraw is requested only when at least one entry arrived.
                        if(result.has("list")){
                            array=result.getJSONArray("list");
                            if(array.length()>0){
                                rankData = new JSONArray();
                                for(int i=0;i<array.length();i++){
                                    rankData.put(array.get(i));
                                }
                                msgHandler.sendEmptyMessage(RANK_DATA_CHANGE);
                            }
                        }else if(result.has("message")){
                            makeToast(result.getString("message"));
                        }else{
                            makeToast("解析异常");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;


                // Redraw only: the adapter rereads rankData, which the previous case has just
                // replaced.
                case RANK_DATA_CHANGE:
                    adapterRank.notifyDataSetChanged();
                    break;


                // Appends to inviteData instead of replacing it, so two replies of three entries
                // each leave six.
                case LOAD_INVITE_INFO_DATA_OK:
                    try {
                        if(result.has("list")){
                            array=result.getJSONArray("list");
                            if(array.length()>0){
                                for(int i=0;i<array.length();i++){
                                    inviteData.put(array.get(i));
                                }
                                msgHandler.sendEmptyMessage(INVITE_DATA_CHANGE);
                            }
                        }else if(result.has("message")){
                            makeToast(result.getString("message"));
                        }else{
                            makeToast("解析异常");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case INVITE_DATA_CHANGE:
                    break;
                // Writes the two counts with the suffix 个成语; a count of 12 shows as 12个成语. A
                // missing key leaves that label unchanged.
                case LOAD_CHENGYU_COLLECTION_DATA:
                    //更新载入信息
                    if(result != null) {
                        try {
                            if (result.has("chengyuAppearCount")) {
                                ((TextView) mainView.findViewById(R.id.chengyu_appear)).setText(result.getString("chengyuAppearCount") + "个成语");
                            }
                            if (result.has("chengyuCollectedCount")) {
                                ((TextView) mainView.findViewById(R.id.chengyu_collected)).setText(result.getString("chengyuCollectedCount") + "个成语");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // The loader posts this code only for non-null replies, so result is not checked
                // here. The list replaces collectionData, so the grid shows just the latest page;
                // two pages of 20 still give 20 cells. Without a list key, the server's message or
                // a fixed notice is toasted and the grid keeps its old data.
                case LOAD_CHENGYU_COLLECTED_LIST_DATA:

                    try{
                        if (result.has("list")) {
                            collectionData = result.getJSONArray("list");
                            if(adapterCollected != null) {
                                adapterCollected.notifyDataSetChanged();
                            }
                        }else{
                            if(result.has("message")) {
                                makeToast(result.getString("message"));
                            } else {
                                makeToast("获取数据异常");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                default:
                    break;
            }
        }
    };




    // 提示框
    private void showPrivate() {
        // Builds a full-screen window over the activity's decor view, with the agreement page in a
        // web view. Outside touches don't close it, so agree or exit must be pressed. Each call
        // builds a new window and replaces the field.
        privatePopWindow = new CommonPopupWindow.Builder(getActivity())
                .setView(R.layout.main_popup_private)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                //设置子View点击事件
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {
                        ProgressWebView webView = (ProgressWebView) view.findViewById(R.id.private_content);
                        // Loading the URL and returning true keeps each followed link inside this
                        // web view.
                        webView.setWebViewClient(new WebViewClient(){
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }
                        });
                        webView.setWebChromeClient(new WebChromeClient(){
                            @Override
                            public void onProgressChanged(WebView view, int progress) {
                                // WebView reports 0 to 100, while the activity's progress scale
                                // runs to 10000, hence the factor: 50 becomes 5000.
                                getActivity().setProgress(progress * 100);
                            }
                        });
                        WebSettings webSettings = webView.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setBuiltInZoomControls(false);
                        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                        webSettings.setAppCacheEnabled(true);
                        webSettings.setDomStorageEnabled(true);
                        webView.loadUrl(getResources().getString(R.string.private_contract));

                        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismisses the window first, then stores agree_private as the
                                // string "true", the same form used for hasBindWX.
                                privatePopWindow.dismiss();
                                MyUtils.setLocalParam("agree_private", "true");
                            }
                        });
                        view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Exit ends the app through AppController rather than only closing
                                // the popup.
                                AppController.getInstance().exit();
                            }
                        });
                    }
                })
                .setOutsideTouchable(false)
                .create();

        privatePopWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,0, 0);
    }

    //提示框
    private void showCollectionRecord() {
        // A record window that is still showing is dismissed before a new one is built, so
        // repeated taps don't stack windows on this field.
        if(collectedRecordPopWindow != null && collectedRecordPopWindow.isShowing()) collectedRecordPopWindow.dismiss();
        collectedRecordPopWindow = null;
        collectedRecordPopWindow = new CommonPopupWindow.Builder(getActivity())
                .setView(R.layout.personal_popup_collected_record)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                //设置子View点击事件
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(final View parent, int layoutResId) {
                        parent.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                collectedRecordPopWindow.dismiss();
                                collectedRecordPopWindow = null;
                            }
                        });
                        // Normalises collectedType: any value other than "1" becomes "0", and the
                        // title is set to match, so "0" gives 收藏成语.
                        if("1".equals(collectedType)) {
                            collectedType = "1";
                            ((TextView)parent.findViewById(R.id.title)).setText("通关成语");
                        } else {
                            collectedType = "0";
                            ((TextView)parent.findViewById(R.id.title)).setText("收藏成语");
                        }
                        parent.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The toggle switches between "0" and "1" and reloads the other
                                // list from its first page.
                                if("1".equals(collectedType)) {
                                    collectedType = "0";
                                    ((TextView)parent.findViewById(R.id.title)).setText("收藏成语");
                                } else {
                                    collectedType = "1";
                                    ((TextView)parent.findViewById(R.id.title)).setText("通关成语");
                                }
                                pageNow = 0;
                                loadCollectedListData(collectedType);
                            }
                        });
                        // Tapping a cell opens the detail popup anchored under it. The grid
                        // position is also the entry's index in collectionData.
                        GridView list = (GridView)parent.findViewById(R.id.list);
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                                showDesc(index, view);
                            }
                        });
                        // A new adapter is made on each popup build; the handler notifies
                        // whichever instance is current.
                        adapterCollected = new CollectedAdapter(getActivity());
                        list.setAdapter(adapterCollected);
                        parent.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Next moves ahead one page and leaves it to the server reply how
                                // far paging goes.
                                pageNow++;
                                loadCollectedListData(collectedType);
                            }
                        });
                        parent.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Prev stops at zero: from page 0 it stays on 0 and reloads that
                                // page.
                                pageNow--;
                                if(pageNow < 0) pageNow = 0;
                                loadCollectedListData(collectedType);
                            }
                        });
                    }
                })
                .setOutsideTouchable(false)
                .create();

        collectedRecordPopWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Holds the cell's root layout. The eight text views under it are found by name on each bind.
     */
    class CollectedViewHolder{
        public LinearLayout layout;
    }

    /**
     * Grid adapter over collectionData. Only getCount and getView carry data; the other two return
     * fixed values because clicks work from the position.
     */
    class CollectedAdapter extends BaseAdapter {
        private LayoutInflater mInflater;


        public CollectedAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return collectionData.length();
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
        public View getView(int index, View convertView, ViewGroup parent) {
            CollectedViewHolder holder = null;
            // New cells are inflated and tagged with a holder, and recycled cells reuse the tagged
            // holder.
            if(convertView == null) {
                holder = new CollectedViewHolder();
                convertView = mInflater.inflate(R.layout.personal_popup_collected_cell, null);
                holder.layout = (LinearLayout)convertView.findViewById(R.id.layout);
                convertView.setTag(holder);
            } else {
                holder = (CollectedViewHolder)convertView.getTag();
            }

            try {
                // Each entry wraps the idiom in chengyuData, which needs pinyin and word. If
                // either is missing, the JSONException leaves the cell's texts as they were.
                JSONObject obj = collectionData.getJSONObject(index).getJSONObject("chengyuData");
                String[] pinyin = obj.getString("pinyin").split(" ");
                // Pinyin is split on ASCII spaces first; if that does not give exactly four
                // syllables, it is split again on the full-width space. Each cell assumes a
                // four-character idiom: pinyin_1..4 and word_1..4 are filled from indices 0..3,
                // and left empty where a shorter idiom has none.
                if(pinyin.length != 4){
                    pinyin = obj.getString("pinyin").split("　");
                }
                // The word is split into one char per character. A five-character word shows only
                // its first four, because both loops stop at 4.
                char[] word = obj.getString("word").toCharArray();
                // Views are looked up by resource name, pinyin_1 to pinyin_4, so the cell layout
                // has to declare those ids.
                for(int i=1; i<=4; i++) {
                    ((TextView) holder.layout.findViewById(getResources().getIdentifier("pinyin_" + i, "id", getContext().getPackageName()))).setText(i <= pinyin.length ? pinyin[i-1] : "");
                }
                for(int i=1; i<=4; i++) {
                    ((TextView) holder.layout.findViewById(getResources().getIdentifier("word_"+i, "id", getContext().getPackageName()))).setText(i <= word.length ? String.valueOf(word[i-1]) : "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Caches a rank row's three views so recycled rows skip findViewById.
     */
    public final  class RankViewHolder{
        public TextView nickname;
        public ImageView headimg;
        public TextView passCount;
    }

    /**
     * List adapter over rankData; each row shows the nickname, round avatar and pass count.
     */
    public class RankAdapter extends BaseAdapter {

        private LayoutInflater mInflater;


        public RankAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return rankData.length();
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
            RankViewHolder holder = null;
            if (convertView == null) {
                holder=new RankViewHolder();
                convertView = mInflater.inflate(R.layout.main_cell_rank, null);
                holder.nickname = (TextView)convertView.findViewById(R.id.user_title);
                holder.headimg = (ImageView)convertView.findViewById(R.id.user_icon);
                holder.passCount = (TextView)convertView.findViewById(R.id.pass_count);
                convertView.setTag(holder);
            }else {
                holder = (RankViewHolder)convertView.getTag();
            }

            try {
                // Each field is set only when its key is present. The pass count gets the suffix
                // 关, so 35 shows as 35关.
                if(rankData.getJSONObject(position).has("nickname")){
                    holder.nickname.setText(rankData.getJSONObject(position).getString("nickname"));
                }
                if(rankData.getJSONObject(position).has("headimg")){
                    DisplayTool.loadRoundImage(getActivity(), rankData.getJSONObject(position).getString("headimg"), holder.headimg);
                }
                if(rankData.getJSONObject(position).has("sectionPassCount")){
                    holder.passCount.setText(rankData.getJSONObject(position).getString("sectionPassCount") + "关");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

    }


    /**
     * Shows entry index of collectionData in a popup anchored below the tapped cell: the word with
     * its pinyin, explanation and derivation, plus a collect toggle. Touching outside closes it.
     */
    private void showDesc(final int index, View view) {
        chengyuDescPopup = null;
        chengyuDescPopup = new CommonPopupWindow.Builder(getActivity())
                .setView(R.layout.game_popup_jieda)
                .setWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setAnimationStyle(R.style.popup_window_anim)
                //设置子View点击事件
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {
                        try {
                            // Word, pinyin, explanation and derivation are all read with
                            // getString. If any is missing, the exception stops the fill and no
                            // toggle listener is attached.
                            JSONObject obj = collectionData.getJSONObject(index).getJSONObject("chengyuData");
                            ((TextView) view.findViewById(R.id.chengyu)).setText("成语：" + obj.getString("word") + "(" + obj.getString("pinyin") + ")");
                            ((TextView) view.findViewById(R.id.desc)).setText("释义：" + obj.getString("explanation"));
                            ((TextView) view.findViewById(R.id.derivation)).setText("出处：" + obj.getString("derivation"));
                            // The icon starts filled only when collected is exactly 1. The tag
                            // keeps the same state, with optInt giving 0 when the key is missing.
                            if(collectionData.getJSONObject(index).has("collected") && collectionData.getJSONObject(index).getInt("collected") == 1) {
                                ((ImageView) view.findViewById(R.id.collect)).setImageResource(R.drawable.main_icon_collected);
                            } else {
                                ((ImageView) view.findViewById(R.id.collect)).setImageResource(R.drawable.main_icon_uncollected);
                            }
                            view.findViewById(R.id.collect).setTag(collectionData.getJSONObject(index).optInt("collected"));
                            view.findViewById(R.id.collect).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The request is sent first, then the state flips locally
                                        // without waiting for the reply. Tag 1 sets the
                                        // uncollected icon and stores collected 0 and tag 0; tag 0
                                        // does the reverse. Writing into collectionData keeps the
                                        // new state if this entry's popup is opened again before
                                        // the next page load.
                                        loadCollectChengyuData(collectionData.getJSONObject(index).getJSONObject("chengyuData").getString("id"));
                                        if((int)v.getTag() == 1) {
                                            ((ImageView)v).setImageResource(R.drawable.main_icon_uncollected);
                                            collectionData.getJSONObject(index).put("collected", 0);
                                            v.setTag(0);
                                        } else {
                                            ((ImageView)v).setImageResource(R.drawable.main_icon_collected);
                                            collectionData.getJSONObject(index).put("collected", 1);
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
        chengyuDescPopup.showAsDropDown(view);
    }

    /**
     * Sends the collect toggle for one idiom id. The reply is posted as LOAD_COLLECT_CHENGYU_DATA,
     * which the handler's switch routes to its default branch, so the icon state comes only from
     * the local flip in showDesc.
     */
    public void loadCollectChengyuData(final String chengyuID){
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            @Override
            public void processTask() {
                DataLoaderGame dataLoaderGame = new DataLoaderGame();
                JSONObject obj = dataLoaderGame.collectChengyu((BaseActivity)getActivity(), chengyuID);
                if(obj != null) {
                    Message msg = msgHandler.obtainMessage();
                    msg.what = LOAD_COLLECT_CHENGYU_DATA;
                    msg.obj = obj;
                    msgHandler.sendMessage(msg);
                }
            }
        });
    }

}
