/*
 * Shows the pool of characters the player can place into ChengYuGridView's blanks and keeps it in
 * step with the grid. init fills the pool from the grid's blank map. A click hands the character
 * to the grid's setAnswer and removes it from the pool, and returnWord puts a replaced or cleared
 * character back. After each change the position list is rebuilt to match the pool's size before
 * redrawing.
 */
package com.torderia.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.aldelio.chengyu_lequ.R;

import com.torderia.common.utils.media.SoundManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class ChengYuRequireWordsGridView extends GridView {
    ChengYuGridView chengYuGridView;
    /**
     * The characters currently offered, in display order; duplicates are kept.
     */
    ArrayList<String> requireWords = new ArrayList<>();
    /**
     * Indices 0 to requireWords.size() - 1, rebuilt after every pool change so that getCount
     * matches the pool.
     */
    ArrayList<Integer> list = new ArrayList<>();
    GridViewAdapter adapter;

    public ChengYuRequireWordsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        adapter = new GridViewAdapter(getContext(), list);
        this.setAdapter(adapter);
    }

    public ChengYuRequireWordsGridView(Context context) {
        this(context, null);
    }

    public ChengYuRequireWordsGridView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    /**
     * Offers one character per blank in the map's iteration order; the pool is replaced, not added
     * to.
     */
    public void init(HashMap<Integer, String> map){
        try {
            requireWords.clear();
            for(Integer index : map.keySet()){
                String word = map.get(index);
                requireWords.add(word);
            }

            list.clear();
            for(int i=0; i<requireWords.size(); i++){
                list.add(i);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public JSONArray requireWordToJson(String requireWord){
        JSONArray res = new JSONArray();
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
     * Must be set before any click, because the click handler calls into the grid;
     * ChengYuGridView.init sets it.
     */
    public void setChengyuView(ChengYuGridView chengYuGridView) {
        this.chengYuGridView = chengYuGridView;
    }

    /**
     * Appends the character instead of putting it back in its old place, so a returned character
     * shows at the end.
     */
    public void returnWord(String word){
        Log.i("moneyshake", "return word:"+word);
        requireWords.add(word);
        list.clear();
        for(int i=0; i<requireWords.size(); i++){
            list.add(i);
        }
        SoundManager.play(SoundManager.REMOVE);
        adapter.notifyDataSetChanged();

    }

    public class GridViewAdapter extends BaseAdapter {
        Context context;
        List<Integer> list;

        public GridViewAdapter(Context context, List<Integer> list){
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.game_cell_word, null);
            TextView word = (TextView) view.findViewById(R.id.word);
            word.setText(requireWords.get(position));
            view.findViewById(R.id.word_layout).setBackgroundResource(R.drawable.game_bg_word_require);
            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the pool position, and setAnswer returns the blank's previous
                    // character.
                    String oldWord = chengYuGridView.setAnswer((int) v.getTag(), requireWords.get((int) v.getTag()));
                    // remove(Object) drops the first equal string, so when a character appears
                    // more than once only one copy goes.
                    requireWords.remove(requireWords.get((int)v.getTag()));
                    // A replaced character goes back into the pool. returnWord already redraws,
                    // and the rebuild below does it again.
                    if (oldWord != null && oldWord.length() > 0){
                        returnWord(oldWord);
                    }

                    list.clear();
                    for(int i=0; i<requireWords.size(); i++){
                        list.add(i);
                    }
                    adapter.notifyDataSetChanged();

                }
            });
            return view;
        }

    }
}
