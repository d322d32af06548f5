/*
 * Lists recorded segments of a track. musicPauseDots holds cumulative pause points in
 * milliseconds, and each row's length is the gap from the previous point. Per row, hashMap keeps a
 * progress value and recordHashMap a recorded flag, both seeded to 0. Each setter updates one
 * entry and rebinds just that row, while a single row at a time can show playback progress in red.
 * Clicks on a row, its record icon and its play icon are forwarded to OnItemClickListener with the
 * row position.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分段录音列表适配器
 */
public class SimpleRepeatRecordAdapter extends RecyclerView.Adapter<SimpleRepeatRecordAdapter.SimpleRepeatRecordViewHolder> {

    private Context mContext;
    /**
     * Values are cumulative and ascending. Row i covers the span from dots[i-1] to dots[i], and
     * row 0 covers the span from 0 to dots[0].
     */
    private ArrayList<Integer> musicPauseDots;
    private OnItemClickListener onItemClickListener;
    /**
     * Keys are the row indexes 0 to size-1, seeded in the constructor. A row added to the list
     * later has no entry, and unboxing the null from get throws in onBindViewHolder.
     */
    private HashMap<Integer, Integer> hashMap, recordHashMap;
    /**
     * Together with playXini, a value of -1 means no playback progress is shown.
     */
    private long playProgress = -1;
    private int playXini = -1;

    public SimpleRepeatRecordAdapter(ArrayList<Integer> musicPauseDots, Context context, OnItemClickListener onItemClickListener) {
        this.mContext = context;
        this.onItemClickListener = onItemClickListener;
        this.musicPauseDots = musicPauseDots;
        hashMap = new HashMap<>();
        recordHashMap = new HashMap<>();
        for (int i = 0; i < musicPauseDots.size(); i++) {
            hashMap.put(i, 0);
            recordHashMap.put(i, 0);
        }
    }

    @Override
    public SimpleRepeatRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_adapter_simple_record, parent, false);
        SimpleRepeatRecordViewHolder holder = new SimpleRepeatRecordViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final SimpleRepeatRecordViewHolder holder, final int position) {

        // Listeners are replaced on each bind and capture the position from that bind, so they
        // report the index the row had when it was last bound.
        holder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.e("position:" + position);
                onItemClickListener.click(position);
            }
        });
        holder.mRecordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.e("position:" + position);
                onItemClickListener.recordClick(position);
            }
        });
        holder.mPlayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.e("position:" + position);
                onItemClickListener.listenClick(position);
            }
        });
        // Shows a one-based index over the total, for example "2/5" for position 1 in five rows.
        holder.order.setText((position + 1) + "/" + musicPauseDots.size());
        int tempTime = musicPauseDots.get(position);
        if (position == 0) {
            // Seconds, a dot, then the hundredths of the remainder; 12345 ms shows as "12.34s" and
            // 12045 ms as "12.04s".
            holder.time.setText(changeTime2Str(tempTime / 1000) + "." + changeTime2Str(tempTime % 1000 / 10) + "s");
        } else {
            // For example, with dots [3000, 7500], row 1 lasts 4500 ms and shows "04.50s".
            tempTime = musicPauseDots.get(position) - musicPauseDots.get(position - 1);
            holder.time.setText(changeTime2Str(tempTime / 1000) + "." + changeTime2Str(tempTime % 1000 / 10) + "s");
        }
        int max;
        // The bar's max equals the segment length in milliseconds, so progress values use the same
        // unit.
        if (position == 0) {
            max = musicPauseDots.get(position);
        } else {
            max = musicPauseDots.get(position) - musicPauseDots.get(position - 1);
        }
        holder.mProgressBar.setMax(max);
        if (recordHashMap != null) {
            // A 0 flag means the row is not recorded, so the play icon is dimmed and made
            // unclickable. This comes after setOnClickListener, which makes the view clickable, so
            // the order matters.
            if (recordHashMap.get(position) == 0) {
                holder.mPlayImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.image_simple_play_item_flase));
                holder.mPlayImage.setClickable(false);
            } else {
                holder.mPlayImage.setClickable(true);
                holder.mPlayImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.image_simple_play_item_true));
            }
        }

        // Only the row named by playXini, with progress set, shows playback in red. Every other
        // row shows its stored hashMap progress in the normal style.
        if (playXini == position && playProgress != -1) {
            holder.mProgressBar.setProgress((int) playProgress);
            holder.mProgressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.my_progress_bar_red));
        } else {
            if (hashMap != null) {
                holder.mProgressBar.setProgress(hashMap.get(position));
                holder.mProgressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.my_progress_bar));
            }
        }
    }

    /**
     * The payload 0 still leads to a full rebind, because only the two-argument onBindViewHolder
     * is overridden.
     */
    public void setViewProgress(int position, int progress) {
        hashMap.remove(position);
        hashMap.put(position, progress);
        notifyItemChanged(position, 0);
    }

    /**
     * Only row xini is notified. A row that showed playback earlier switches back to its hashMap
     * progress the next time it is bound.
     */
    public void setPlayProgress(int xini, long progress) {
        playXini = xini;
        playProgress = progress;
        notifyItemChanged(xini, 0);
    }

    /**
     * A non-zero isRecord enables the row's play icon on the next bind.
     */
    public void setIsRecord(int position, int isRecord) {
        recordHashMap.remove(position);
        recordHashMap.put(position, isRecord);
        notifyItemChanged(position, 0);
    }

    /**
     * Pads one digit to two and cuts three digits down to the first two, while four or more digits
     * pass unchanged. For example, 7 becomes "07", 42 stays "42" and 123 becomes "12".
     */
    private String changeTime2Str(int time) {
        String strTime = time + "";
        if (strTime.length() == 0) {
            strTime = "00";
        } else if (strTime.length() == 1) {
            strTime = "0" + strTime;
        } else if (strTime.length() == 3) {
            strTime = strTime.substring(0, 2);
        }
        return strTime;
    }

    @Override
    public int getItemCount() {
        return musicPauseDots.size();
    }

    class SimpleRepeatRecordViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.image_record)
        ImageView mRecordImage;
        @Bind(R.id.play_record)
        ImageView mPlayImage;
        @Bind(R.id.order)
        TextView order;
        @Bind(R.id.item_relative_layout)
        RelativeLayout mRelativeLayout;
        @Bind(R.id.time)
        TextView time;
        @Bind(R.id.seekbar)
        ProgressBar mProgressBar;

        public SimpleRepeatRecordViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.image_record)
        public void onViewClicked() {
            LogUtil.e("onViewClicked");
        }

        @OnClick(R.id.play_record)
        public void onPlayViewClicked() {
            LogUtil.e("onPlayViewClicked");
        }

        @OnClick(R.id.seekbar)
        public void onSeekBarViewClicked() {
            LogUtil.e("onSeekBarViewClicked");
        }
    }

    /**
     * Each callback receives the row position captured at the row's last bind.
     */
    public interface OnItemClickListener {
        /**
         * 点击整个item
         *
         * @param position
         */
        void click(int position);

        /**
         * 录音
         *
         * @param position
         */
        void recordClick(int position);

        /**
         * 回听
         *
         * @param position
         */
        void listenClick(int position);
    }
}
