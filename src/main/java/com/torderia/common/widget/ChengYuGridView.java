/*
 * Lays out a crossword of linked idioms, each four cells long, on a 100-cell grid, and lets the
 * player fill its blanks from a companion pool view. init reads the level JSON and chains each
 * idiom's coordinates off the previous one by sequence. It then shifts and centers them and fills
 * wordsMap with every character and requireWordsMap with each blank's expected character, which it
 * hands to the pool. The adapter draws each cell from these maps, and the pool calls setAnswer
 * with the chosen character. Once every blank is right, the answers are sent on a background
 * thread and the listener learns the outcome.
 */
package com.torderia.common.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.BaseActivity;

import com.torderia.common.utils.ToastUtil;
import com.torderia.common.utils.dataloader.DataLoaderGame;
import com.torderia.common.utils.media.SoundManager;
import com.torderia.common.utils.task.TaskDelegator;
import com.torderia.common.utils.task.TaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChengYuGridView extends GridView {
    /**
     * The pool of candidate characters; init links it back to this grid so that clicks in the pool
     * reach setAnswer.
     */
    ChengYuRequireWordsGridView chengYuRequireWordsGridView;
    /**
     * Maps a cell index (y * 10 + x) to the idiom character shown there, for every cell any idiom
     * covers.
     */
    HashMap<Integer, String> wordsMap = new HashMap<>();
    /**
     * Maps a cell index to the character expected in that blank; its keys are exactly the cells
     * the player can fill.
     */
    HashMap<Integer, String> requireWordsMap = new HashMap<>();
    /**
     * Positions 0 to 99, one per grid cell, which the adapter counts and lays out.
     */
    ArrayList<Integer> list = new ArrayList<>();
    GridViewAdapter adapter;
    /**
     * Maps a cell index to the character the player last put there, so a re-rendered cell can show
     * it again.
     */
    HashMap<Integer, String> userAnswerMap = new HashMap<>();
    /**
     * Holds the current view of each blank not yet answered right. A blank leaves the map once it
     * is filled correctly, and setAnswer finishes the level when the map is empty.
     */
    HashMap<Integer, View> requireWordViewHolder = new HashMap<>();
    BaseActivity activity;
    private JSONObject data;
    /**
     * Cell index of the selected blank that setAnswer writes into; it stays -1 until the adapter
     * lays out the first blank.
     */
    int chooseIndex = -1;
    /**
     * The adapter sets this once it has auto-selected the first blank it lays out after init.
     */
    boolean initDone = false;
    ResultListener resultListener;
    int sectionID = -1;

    /**
     * Reports play events. onFinish must return a map with both exCount and costTime, because
     * setAnswer unboxes them into ints.
     */
    public interface ResultListener{
        void onFail(String message);
        void onSuccess();
        void onAnswer();
        HashMap<String, Integer> onFinish();//返回闯关用的数据
    }

    public ChengYuGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //通过add为gridview添加数据
        for(int i=0; i<100; i++){
            list.add(i);
        }
        adapter = new GridViewAdapter(getContext(), list);
        this.setAdapter(adapter);
    }

    public ChengYuGridView(Context context) {
        this(context, null);
    }

    public ChengYuGridView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    /**
     * Rebuilds the board for a new level, first clearing every map so nothing carries over from
     * the previous level. It expects id and chengyuList, and each idiom needs chengyu, linkWord,
     * sequence, orientation and requireWord. A JSONException is printed and leaves the board only
     * partly built.
     */
    public void init(JSONObject jsonObjectData, final BaseActivity act, ChengYuRequireWordsGridView chengYuRequireWordsGridView, ResultListener resultListener) {
        try {
            data = jsonObjectData;
            sectionID = jsonObjectData.getInt("id");
            activity = act;
            requireWordsMap.clear();
            userAnswerMap.clear();
            wordsMap.clear();
            requireWordViewHolder.clear();

            this.chengYuRequireWordsGridView = chengYuRequireWordsGridView;
            this.chengYuRequireWordsGridView.setChengyuView(this);
            this.resultListener=resultListener;
            // Lets the next layout pass auto-select the first blank again.
            initDone = false;

            JSONObject chengYuListSorted = new JSONObject();

            JSONArray chengYuList = jsonObjectData.getJSONArray("chengyuList");
            String lastWord=null;
            // lastLinkWord is the position in this idiom of the previous idiom's link character,
            // taken in chengyuList order. The first idiom gets -1, and indexOf also gives -1 when
            // the character is absent.
            for(int i=0; i<chengYuList.length(); i++){
                JSONObject chengYu = chengYuList.getJSONObject(i);
                if (i==0){
                    chengYu.put("lastLinkWord", -1);
                } else {
                    chengYu.put("lastLinkWord", chengYu.getString("chengyu").indexOf(lastWord));
                }

                // Stores this idiom's character at position linkWord so the next idiom can look
                // for it.
                lastWord = String.valueOf(chengYu.getString("chengyu").charAt(chengYu.getInt("linkWord")));

                // Keys each idiom by its sequence as a string, so the placement loop below can
                // walk 1, 2, 3 whatever the array order.
                chengYuListSorted.put(chengYu.getInt("sequence")+"", chengYu);


            }

            //给所有成语加上坐标
            for(int i=1; i<=5; i++){
                if (!chengYuListSorted.has(i+"")) {
                    break;
                }

                JSONObject chengYu = chengYuListSorted.getJSONObject(i+"");
                int orientation = chengYu.getInt("orientation");

                //第一个成语的坐标 固定
                if (i==1){

                    // Orientation 0 runs along x and any other value along y; each idiom spans
                    // four cells, so end = start + 3.
                    if (orientation==0) {
                        chengYu.put("start_index_x", 0);
                        chengYu.put("start_index_y", 0);
                        chengYu.put("end_index_x", 3);
                        chengYu.put("end_index_y", 0);
                    } else {
                        chengYu.put("start_index_x", 0);
                        chengYu.put("start_index_y", 0);
                        chengYu.put("end_index_x", 0);
                        chengYu.put("end_index_y", 3);
                    }
                    continue;
                }

                JSONObject lastChengYu = chengYuListSorted.getJSONObject((i-1)+"");
                //获取上一个成语的坐标
                int last_start_index_x = lastChengYu.getInt("start_index_x");
                int last_start_index_y = lastChengYu.getInt("start_index_y");
                int last_end_index_x = lastChengYu.getInt("end_index_x");
                int last_end_index_y = lastChengYu.getInt("end_index_y");

                int currentLastLinkWord = chengYu.getInt("lastLinkWord");
                int lastChengyuLinkWord = lastChengYu.getInt("linkWord");


                //设置当前成语的坐标
                if (orientation==0){
                    chengYu.put("start_index_x", last_start_index_x-currentLastLinkWord);
                    chengYu.put("start_index_y", last_start_index_y+lastChengyuLinkWord);
                    chengYu.put("end_index_x", chengYu.getInt("start_index_x")+3);
                    chengYu.put("end_index_y", chengYu.getInt("start_index_y"));
                } else {
                    chengYu.put("start_index_x", last_start_index_x + lastChengyuLinkWord);
                    chengYu.put("start_index_y", last_start_index_y - currentLastLinkWord);
                    chengYu.put("end_index_x", chengYu.getInt("start_index_x") );
                    chengYu.put("end_index_y", chengYu.getInt("start_index_y")+3);
                }

                // A negative x start shifts every idiom placed so far, this one included, right by
                // the same amount, so the crossings stay intact. The loop stops at the first
                // sequence that has no coordinates yet.
                if (chengYu.getInt("start_index_x") < 0){
                    int diff = (0 - chengYu.getInt("start_index_x"));
                    for (int j=1; j<=5; j++){
                        if (chengYuListSorted.has(j+"") && chengYuListSorted.getJSONObject(j+"").has("start_index_x")){
                            JSONObject temp = chengYuListSorted.getJSONObject(j+"");
                            temp.put("start_index_x", temp.getInt("start_index_x")+diff);
                            temp.put("end_index_x", temp.getInt("end_index_x")+diff);
                        } else {
                            break;
                        }
                    }
                }

                // The same shift along y. Continuing the example, a start y of -1 gives diff 1, so
                // idiom 1 moves to row 1 and idiom 2 to rows 0 through 3.
                if (chengYu.getInt("start_index_y") < 0){
                    int diff = (0 - chengYu.getInt("start_index_y"));
                    for (int j=1; j<=5; j++){
                        if (chengYuListSorted.has(j+"") && chengYuListSorted.getJSONObject(j+"").has("start_index_y")){
                            JSONObject temp = chengYuListSorted.getJSONObject(j+"");
                            temp.put("start_index_y", temp.getInt("start_index_y")+diff);
                            temp.put("end_index_y", temp.getInt("end_index_y")+diff);
                        } else {
                            break;
                        }
                    }
                }
            }

            //计算成语设置后的最大值
            int max_end_index_y=0;
            int max_end_index_x=0;
            // Expects sequences numbered 1 to length() with no gap; otherwise getJSONObject throws
            // and init stops here.
            for(int i=1; i<=chengYuListSorted.length(); i++){
                JSONObject temp = chengYuListSorted.getJSONObject(i+"");
                int end_index_y = temp.getInt("end_index_y");
                int end_index_x = temp.getInt("end_index_x");

                if (end_index_y>max_end_index_y){
                    max_end_index_y = end_index_y;
                }

                if (end_index_x>max_end_index_x){
                    max_end_index_x = end_index_x;
                }
            }

            //对每个成语的坐标 进行偏移
            int x_offset = (9-max_end_index_x)/2;
            int y_offset = (9-max_end_index_y)/2;

            // Only the start coordinates are shifted, because the steps below read nothing else.
            for(int i=1; i<=chengYuListSorted.length(); i++){
                JSONObject temp = chengYuListSorted.getJSONObject(i+"");
                temp.put("start_index_x", temp.getInt("start_index_x")+x_offset);
                temp.put("start_index_y", temp.getInt("start_index_y")+y_offset);
            }


            //把每个成语的字和需要填的字放到格子上
            for(int i=1; i<=5; i++) {
                if (chengYuListSorted.has(i+"")) {
                    JSONObject temp = chengYuListSorted.getJSONObject(i+"");
                    char[] chars = temp.getString("chengyu").toCharArray();
                    int orientation = temp.getInt("orientation");
                    for (int j = 0; j < chars.length; j++) {
                        if (orientation==0){
                            wordsMap.put(temp.getInt("start_index_y") * 10 + temp.getInt("start_index_x") + j, String.valueOf(chars[j]));
                        } else {
                            wordsMap.put((temp.getInt("start_index_y") + j) * 10  + temp.getInt("start_index_x"), String.valueOf(chars[j]));
                        }
                    }

                    //记录这一个成语的require word
                    JSONArray requireWord = requireWordToJson(temp.getString("requireWord"));
                    for (int j=0; j<requireWord.length(); j++) {
                        String requireWordWithOrder = requireWord.getString(j);
                        int order = Integer.parseInt(requireWordWithOrder.substring(0, 1));
                        String char1 = requireWordWithOrder.substring(1, 2);
                        if (orientation==0){
                            requireWordsMap.put(temp.getInt("start_index_y") * 10 + temp.getInt("start_index_x") + order, char1);
                        } else {
                            requireWordsMap.put((temp.getInt("start_index_y") + order) * 10  + temp.getInt("start_index_x"), char1);
                        }
                    }
                }
            }

            // Passes the blanks to the pool, then redraws so the adapter picks up the new maps.
            chengYuRequireWordsGridView.init(requireWordsMap);
            adapter.notifyDataSetChanged();
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns each run of digits together with the one character after it, or alone where it ends
     * the string.
     */
    public JSONArray requireWordToJson(String requireWord){
        JSONArray res = new JSONArray();
        // A null requireWord gives an empty array, so init places no blanks for that idiom.
        if(requireWord==null){
            return res;
        }
        Pattern digits = Pattern.compile("\\d+");
        Matcher matcher = digits.matcher(requireWord);
        while(matcher.find()){//循环查找符合要求的字符
            int begin = matcher.start();
            int end = matcher.end();
            res.put(requireWord.substring(begin,Math.min(end+1, requireWord.length())));
        }
        return res;
    }

    /**
     * Writes answerWord into the selected blank and returns the word it replaced, empty if none,
     * so the caller can return it to the pool. wordIndex is not used.
     */
    public String setAnswer(int wordIndex,String answerWord){
        // The listener hears of every attempt, right or wrong, before anything changes.
        resultListener.onAnswer();

        // Relies on chooseIndex being a blank still held in requireWordViewHolder, that is, one
        // not yet answered right.
        String ret = ((TextView)requireWordViewHolder.get(chooseIndex).findViewById(R.id.word)).getText().toString();
        // Recording the answer first lets a re-rendered cell show it, and lets a click on a wrong
        // answer clear it.
        userAnswerMap.put(chooseIndex, answerWord);
        ((TextView)requireWordViewHolder.get(chooseIndex).findViewById(R.id.word)).setText(answerWord);

        if (requireWordsMap.get(chooseIndex).equals(answerWord)){
            SoundManager.play(SoundManager.ANSWER_RIGHT);
            //正确
            requireWordViewHolder.get(chooseIndex).findViewById(R.id.word_layout).setBackgroundResource(R.drawable.game_bg_word_right);
            // Removing the cell locks it: the click handler only clears cells still held here, and
            // a later layout does not add a right cell back.
            requireWordViewHolder.remove(chooseIndex);
            if (requireWordViewHolder.size() > 0){
                // Moves the selection to whichever blank the HashMap iterates first, which need
                // not be the next blank on the board.
                chooseIndex = requireWordViewHolder.keySet().iterator().next();
                requireWordViewHolder.get(chooseIndex).findViewById(R.id.word_layout).setBackgroundResource(R.drawable.game_bg_word_selected);
            } else {
                // Every blank is right, so the listener supplies exCount and costTime, captured as
                // finals for the background task.
                final HashMap<String, Integer> map = resultListener.onFinish();
                final int exCount = map.get("exCount");
                final  int costTime = map.get("costTime");
                // The answers are sent on TaskUtil's worker thread while a loading dialog shows.
                TaskUtil.loadingTask(activity, new TaskDelegator() {
                    @Override
                    public void processTask() {
                        try {
                            DataLoaderGame dataLoader = new DataLoaderGame();
                            JSONObject requestParams = new JSONObject();
                            requestParams.put("sectionID", sectionID);
                            requestParams.put("exCount", exCount);
                            requestParams.put("costTime", costTime);
                            JSONArray chengYuList = data.getJSONArray("chengyuList");
                            JSONObject answerList = new JSONObject();
                            for(int i=0; i<chengYuList.length(); i++) {
                                JSONObject chengYu = chengYuList.getJSONObject(i);
                                // answerList maps each chengyuID to its parsed requireWord
                                // entries, the same digit-plus-character strings that placed the
                                // blanks.
                                answerList.put(chengYu.getInt("chengyuID")+"", requireWordToJson(chengYu.getString("requireWord")));
                            }
                            requestParams.put("answerList", answerList);
                            JSONObject passResultData = dataLoader.passSection(activity, requestParams.toString());
                            if (passResultData != null){
                                int passStatus = passResultData.getInt("status");
                                // Status 1 means the level is passed; any other status hands the
                                // server's message to onFail.
                                if (passStatus==1) {
                                    //闯关成功
                                    resultListener.onSuccess();
                                    SoundManager.play(SoundManager.PASS_SUCCESS);
                                } else {
                                    resultListener.onFail(passResultData.getString("message"));
                                }
                            } else {
                                // A null result is treated as a network failure, and both dialog
                                // buttons just close the dialog.
                                activity.makeAlert("提示", "网络异常，获取数据失败，请重试", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                });
                            }
                            // The message of any non-null result is also shown as a toast, whether
                            // the level passed or failed.
                            if (passResultData != null) {
                                ToastUtil.show(passResultData.getString("message"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            //错误
            requireWordViewHolder.get(chooseIndex).findViewById(R.id.word_layout).setBackgroundResource(R.drawable.common_bg_white_border_orange);
            SoundManager.play(SoundManager.ANSWER_WRONG);
            Animation shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.ani_shake);
            shakeAnimation.setDuration(1000);
            shakeAnimation.setRepeatMode(Animation.INFINITE);
            requireWordViewHolder.get(chooseIndex).findViewById(R.id.word_layout).startAnimation(shakeAnimation);
            shakeAnimation.start();
        }
        // Gives the blank's previous text, which is empty on a first fill; the pool adds a
        // non-empty one back.
        return ret;
    }


    /**
     * Maps positions 0 to 99 to grid cells, drawing each one from wordsMap, requireWordsMap and
     * userAnswerMap.
     */
    public class GridViewAdapter extends BaseAdapter {
        Context context;
        List<Integer> list;

        public GridViewAdapter(Context context, List<Integer> list){
            this.list = list;
            this.context = context;

        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new cell for every call without reusing convertView, so each re-render
         * replaces the views held in requireWordViewHolder and restores their state from
         * userAnswerMap.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            view = LayoutInflater.from(context).inflate(R.layout.game_cell_word, null);
            final TextView word = (TextView) view.findViewById(R.id.word);
            // The tag carries the cell index that the click handler reads back.
            view.setTag(position);
            view.setClickable(true);

            // Cells that no idiom covers go to the else branch and ignore clicks.
            if (wordsMap.containsKey(position)) {
                String answerWord = wordsMap.get(position);
                view.findViewById(R.id.word_layout).setBackgroundResource(R.drawable.game_bg_word_right);
                if (requireWordsMap.containsKey(position)){
                    // The first blank laid out after init becomes the selection.
                    if (!initDone){
                        chooseIndex = position;
                        view.findViewById(R.id.word_layout).setBackgroundResource(R.drawable.game_bg_word_selected);
                        initDone = true;
                    }

                    // A cell laid out again shows the word entered in it, marked as setAnswer
                    // marks it, and a right one stays locked out of requireWordViewHolder.
                    String userWord = userAnswerMap.get(position);
                    boolean right = requireWordsMap.get(position).equals(userWord);
                    if (userWord != null) {
                        word.setText(userWord);
                        if (!right) {
                            view.findViewById(R.id.word_layout).setBackgroundResource(R.drawable.common_bg_white_border_orange);
                        }
                    } else if (position == chooseIndex) {
                        view.findViewById(R.id.word_layout).setBackgroundResource(R.drawable.game_bg_word_selected);
                    }
                    // Wrong or empty blanks are registered again with the new view, replacing the
                    // old view that setAnswer would otherwise reach.
                    if (!right) {
                        requireWordViewHolder.put(position, view);
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            int index = Integer.parseInt(v.getTag().toString());

                            // For an empty blank: select it, take the selected look off every
                            // other empty blank, then highlight this one.
                            if (!userAnswerMap.containsKey(index)) {

                                chooseIndex = index;
                                for (View tempView : requireWordViewHolder.values()) {
                                    TextView currentWord = (TextView) tempView.findViewById(R.id.word);
                                    if (currentWord.getText().toString().length() == 0) {
                                        tempView.findViewById(R.id.word_layout).setBackgroundResource(R.drawable.game_bg_word_right);
                                    }
                                }
                                v.findViewById(R.id.word_layout).setBackgroundResource(R.drawable.game_bg_word_selected);
                            } else {
                                // A filled blank still held here has a wrong answer, so the click
                                // clears it, selects it and returns its character to the pool.
                                // Right answers were removed from the map, so clicks on them do
                                // nothing.
                                if (requireWordViewHolder.containsKey(index)){
                                    View w = requireWordViewHolder.get(index);
                                    String wordString = ((TextView) w.findViewById(R.id.word)).getText().toString();
                                    if (wordString.length() > 0) {
                                        chooseIndex = position;
                                        w.findViewById(R.id.word_layout).setBackgroundResource(R.drawable.game_bg_word_selected);
                                        ((TextView) w.findViewById(R.id.word)).setText("");
                                        chengYuRequireWordsGridView.returnWord(wordString);
                                        userAnswerMap.remove(position);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    word.setText(answerWord);
                }

            } else {
                view.setClickable(false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        return;
                    }
                });
            }
            return view;
        }

    }

    /**
     * Gives the level id that init read, or -1 before init.
     */
    public int getSectionID() {
        return sectionID;
    }
}
