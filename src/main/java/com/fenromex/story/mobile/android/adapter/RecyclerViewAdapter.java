/*
 * Shows a list of single characters, one per row, each in a TextViewChinese that can show or hide
 * its pinyin. The isSetPinyin flag decides this for each row when it is bound.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.widget.TextViewChinese;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {
    private Context mContext;
    private ArrayList<Character> mDatas;
    /**
     * Read at every bind; it starts true, so pinyin shows until it is turned off.
     */
    private Boolean isSetPinyin = true;


    public RecyclerViewAdapter(Context mContext, ArrayList<Character> licenseArray) {
        this.mContext = mContext;
        this.mDatas = licenseArray;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the constructor's context rather than the parent's.
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_pinyin, parent, false);
        LogUtil.e("onCreateViewHolder------------" + isSetPinyin);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        LogUtil.e("onBindViewHolder------------" + isSetPinyin);

        // Both branches set the same character; only the pinyin visibility differs.
        if (isSetPinyin) {
            holder.tv.setHanziText(mDatas.get(position));
            holder.tv.setVisiablePinyin(true);
        } else {
            holder.tv.setHanziText(mDatas.get(position));
            holder.tv.setVisiablePinyin(false);

        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextViewChinese tv;

        public MyViewHolder(View view) {
            super(view);
            tv = (TextViewChinese) view.findViewById(R.id.id_num);
        }
    }

    public Boolean getSetPinyin() {
        return isSetPinyin;
    }

    /**
     * Doesn't notify the adapter, so rows already bound keep their pinyin state until rebound. A
     * null value fails when it is unboxed in onBindViewHolder.
     */
    public void setSetPinyin(Boolean setPinyin) {
        LogUtil.e("setPinyin---------" + setPinyin);
        isSetPinyin = setPinyin;
    }
}
