/*
 * Shows tasks as a horizontal list of images, underlining the selected item and showing a set-task
 * icon when TaskUtil.canSetTask allows it. Touches on a row are routed to one shared
 * GestureDetector. Before forwarding each touch, the row's listener writes its own position into
 * selectPosition. The detector's callbacks then read selectPosition to report a confirmed single
 * tap or a double tap, with that task's TaskJson, to the OnItemClickListener.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.TaskEntity;
import com.fenromex.story.mobile.android.entity.TaskEntityWithInfor;
import com.fenromex.story.mobile.android.entity.TaskJson;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.TaskUtil;

import java.util.ArrayList;

public class TaskHorizontalAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Index of the underlined item. Touches also overwrite it so the gesture callbacks know which
     * row was tapped.
     */
    int selectPosition = 0;
    ArrayList<TaskEntityWithInfor> list = new ArrayList<>();
    Context context;
    OnItemClickListener onItemClickListener;
    GestureDetector gestureDetector;

    public TaskHorizontalAdapter(ArrayList<TaskEntityWithInfor> list, final Context context) {
        this.list = list;
        this.context = context;
        // One detector serves every row, so it depends on the touch listener having set
        // selectPosition before each event reaches it.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                LogUtil.e("onDoubleTap");
                if (onItemClickListener != null) {
                    // The listener may be unset; callbacks are skipped until
                    // setOnItemClickListener is called.
                    onItemClickListener.doubleOnItemClick(selectPosition,list.get(selectPosition).getTaskJson());
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                LogUtil.e("onSingleTapConfirmed");
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(selectPosition);
                }
                return super.onSingleTapConfirmed(e);
            }
        });
    }

    public ArrayList<TaskEntityWithInfor> getList() {
        return list;
    }

    /**
     * Does not notify the RecyclerView; callers must trigger a refresh after swapping the list.
     */
    public void setList(ArrayList<TaskEntityWithInfor> list) {
        this.list = list;
    }

    public TaskEntityWithInfor getItem(int postion) {
        return list.get(postion);
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
        // Rebinds all rows so the underline moves from the old selected item to the new one.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizon_item,
                parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ImageView avatarImageView = ((MyViewHolder) holder).mImageView;

        // Rows are recycled, so the underline is set in both branches to avoid stale visibility.
        if (position == selectPosition) {
            ((MyViewHolder) holder).lineView.setVisibility(View.VISIBLE);
        } else {
            ((MyViewHolder) holder).lineView.setVisibility(View.GONE);
        }
        TaskEntityWithInfor temp = list.get(position);
        TaskJson taskJson = temp.getTaskJson();
        // A null or empty picture falls back to an empty URI, which is passed to ImageLoader as it
        // is.
        String imgUri = "";
        if (taskJson.getPic() != null && !"".equals(taskJson.getPic())) {
            imgUri = taskJson.getPic();
        }
        ImageLoader.getInstance().displayImage(imgUri, avatarImageView, ImageLoadOptions.getImageLoadOptions());

        TaskEntity taskEntity = temp.getTaskEntity();
        // With no TaskEntity, the set-task icon is always shown; otherwise TaskUtil decides from
        // the task type and date.
        if (taskEntity != null) {
            int type = taskJson.getType();
            // The stored date is in seconds and is scaled to milliseconds, e.g. 1500 becomes
            // 1,500,000; the 1000L makes the multiplication run in long arithmetic.
            long date = taskEntity.getDate() * 1000L;
            boolean canSetTask = TaskUtil.canSetTask(type, date);
            if (canSetTask){
                ((MyViewHolder) holder).setTaskIV.setVisibility(View.VISIBLE);
            }else {
                ((MyViewHolder) holder).setTaskIV.setVisibility(View.GONE);
            }
        }else {
            ((MyViewHolder) holder).setTaskIV.setVisibility(View.VISIBLE);
        }
        ((MyViewHolder) holder).mRelativeLayout.setOnTouchListener((v, event) -> {
            selectPosition = position;
            gestureDetector.onTouchEvent(event);
            return true;
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * doubleOnItemClick also receives the TaskJson of the tapped item.
     */
    public interface OnItemClickListener {
        void onItemClick(int postion);
        void doubleOnItemClick(int postion,TaskJson t);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView mImageView;
        ImageView setTaskIV;
        View lineView;
        RelativeLayout mRelativeLayout;

        MyViewHolder(View view) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.imageview);
            lineView = view.findViewById(R.id.line);
            setTaskIV = (ImageView) view.findViewById(R.id.can_set_task);
            mRelativeLayout = (RelativeLayout) view.findViewById(R.id.bg_rl);
        }

    }

}
