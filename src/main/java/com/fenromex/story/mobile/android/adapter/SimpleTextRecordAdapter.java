/*
 * Shows a list of sentences, one row per string, with each row splitting its sentence into
 * characters laid out in an inner grid. Each row has a "sentence N of M" title and listen and
 * record buttons, which report the row position to an OnItemClickListener. A position-to-flag map
 * decides whether a row's listen button is grey and disabled or active. Callers update that map
 * through changePlayBtn, which redraws every row.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.fenromex.story.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleTextRecordAdapter extends RecyclerView.Adapter<SimpleTextRecordAdapter.SimpleTextRecordViewHolder> {
    private Context mContext;
    private ArrayList<String> mStrings;
    private ArrayList<Character> mCharacters;
    private OnItemClickListener onItemClickListener;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Maps each row position to a flag; 0 means the row has no recording yet, and any other value
     * enables its listen button.
     */
    private HashMap<Integer,Integer> mHashMap = new HashMap<>();
    public SimpleTextRecordAdapter(Context context,OnItemClickListener onItemClickListener,ArrayList<String> strings){
        this.mContext = context;
        this.onItemClickListener = onItemClickListener;
        this.mStrings = strings;
        // Seeds a 0 flag for every sentence, so all listen buttons start disabled; with 3 strings
        // the map is {0=0, 1=0, 2=0}.
        for (int i = 0; i <strings.size() ; i++) {
            mHashMap.put(i,0);
        }

    }

    @Override
    public SimpleTextRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_adapter_simple_text_record,parent,false);
        SimpleTextRecordViewHolder viewHolder = new SimpleTextRecordViewHolder(itemView);
        return viewHolder;
    }
    //改变recyclerview样式
    public void changView(){
        mRecyclerViewAdapter.notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(SimpleTextRecordViewHolder holder, final int position) {

        // Rebuilds the character list on each bind, giving every row its own list for its own
        // inner adapter.
        mCharacters = new ArrayList<>();
        char[] array = mStrings.get(position).toCharArray();
        for (char anArray : array) {
            mCharacters.add(anArray);
        }
        //将数据传入到recyclerview的适配器中
        mRecyclerViewAdapter = new RecyclerViewAdapter(mContext,mCharacters);
        holder.mRecyclerView.setAdapter(mRecyclerViewAdapter);
        // Eight columns per grid row, so a 20-character sentence fills 3 grid rows (8 + 8 + 4).
        holder.mRecyclerView.setLayoutManager(new GridLayoutManager(mContext,8));
        //设置每个item的标题携带位置
        holder.mSentence.setText("第"+(position+1)+"句/共"+mStrings.size()+"句");

        // The listeners capture the bound position, so a click reports the row index this holder
        // was last bound to.
        holder.mImageViewListen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.listenClick(position);
            }
        });
        holder.mImageViewRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.recordClick(position);
            }
        });
        //判断试听按钮是否可用
        if (mHashMap != null){
            //该item没有录音的话，试听按钮变灰并无法点击
            if (mHashMap.get(position) == 0){
                holder.mImageViewListen.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.image_simple_play_item_flase));
                holder.mImageViewListen.setClickable(false);
                //该item已经有录音了，试听按钮变为绿色并可以点击
            }else {
                holder.mImageViewListen.setClickable(true);
                holder.mImageViewListen.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.image_simple_play_item_true));
            }
        }
    }
    //改变试听按钮
    public void changePlayBtn(int position,int point){
        // put alone would replace the value; the remove first has the same end result.
        mHashMap.remove(position);
        mHashMap.put(position,point);
        // Rebinds every row, which re-applies the listen-button state for the changed position.
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return mStrings.size();
    }

    class SimpleTextRecordViewHolder extends RecyclerView.ViewHolder{
        @Bind(R.id.item_recyclerview)
        RecyclerView mRecyclerView;
        @Bind(R.id.sentence_number)
        TextView mSentence;
        @Bind(R.id.item_relative_layout)
        RelativeLayout mRelativeLayout;
        @Bind(R.id.item_bottom)
        RelativeLayout mBottomRelativeLayout;
        @Bind(R.id.iv_listen)
        ImageView mImageViewListen;
        @Bind(R.id.iv_record)
        ImageView mImageViewRecord;
        public SimpleTextRecordViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }
    }
    /**
     * listenClick and recordClick receive the zero-based row position from this adapter's buttons.
     */
    public interface OnItemClickListener{
        void click(int position);
        void listenClick(int position);
        void recordClick(int position);

    }
}
