/*
 * Binds a list of TaskEntityWithInfor items into RecyclerView cards inflated from card_item. Each
 * card shows a task's name, type icon and intro, plus a three-row table of counts, rank
 * percentages and change values. onBindViewHolder fills a card from the item's TaskJson and, when
 * it has one, its TaskEntity; when the entity is null, every table cell is reset to zero. Taps on
 * three image views go to an OnItemClickListener with the bound position, so
 * setOnItemClickListener has to be called before any card can be tapped.
 */
package com.fenromex.story.mobile.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.TaskEntity;
import com.fenromex.story.mobile.android.entity.TaskEntityWithInfor;
import com.fenromex.story.mobile.android.entity.TaskJson;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.TaskUtil;

import java.util.ArrayList;

public class CardAdapter extends RecyclerView.Adapter{

	/**
	 * The constructor replaces this empty list with the caller's list reference, and getItemCount
	 * and onBindViewHolder read that list directly.
	 */
	private ArrayList<TaskEntityWithInfor> list = new ArrayList<TaskEntityWithInfor>();
	OnItemClickListener mOnItemClickListener;
	MyViewHolder mMyViewHolder;
	private int select = 0;

	public CardAdapter(ArrayList<TaskEntityWithInfor> list) {
		this.list = list;
	}

	public void setNowSelect(int select) {
		this.select = select;
	}

	/**
	 * Returns the holder from the latest onCreateViewHolder call; RecyclerView creates and reuses
	 * several holders, so this one is not tied to any particular position.
	 */
	public MyViewHolder getMyViewHolder() {
		return mMyViewHolder;
	}

	public void setOnItemClickListener(OnItemClickListener clickListener) {
		mOnItemClickListener = clickListener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, parent, false);
		mMyViewHolder = new MyViewHolder(view);
		return mMyViewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		MyViewHolder viewHolder = (MyViewHolder) holder;
		final TaskEntityWithInfor taskEntityWithInfor = list.get(position);
		final TaskJson taskJson = taskEntityWithInfor.getTaskJson();
		viewHolder.nameTV.setText(taskJson.getName());

		// Types 0 and 1 both get task_day, 2 gets task_week and 3 gets task_month; any other value
		// leaves the image view unchanged.
		int taskType = taskJson.getType();
		if (taskType == 0) {
			viewHolder.typeIV.setImageResource(R.drawable.task_day);
		} else if (taskType == 1) {
			viewHolder.typeIV.setImageResource(R.drawable.task_day);
		} else if (taskType == 2) {
			viewHolder.typeIV.setImageResource(R.drawable.task_week);
		} else if (taskType == 3) {
			viewHolder.typeIV.setImageResource(R.drawable.task_month);
		}

		viewHolder.introTV.setText(taskJson.getIntro());
		// The anonymous listeners capture position and taskJson from this bind, so a tap reports
		// the item the card showed when it was last bound.
		viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOnItemClickListener.onItemClick(position);
			}
		});

		viewHolder.mImageViewLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOnItemClickListener.onItemClickLeft(position);
			}
		});

		viewHolder.setTaskIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOnItemClickListener.setTask(position, taskJson);
			}
		});

		// With a null TaskEntity the else branch writes zeros to the count labels and the whole
		// table, so a reused holder does not keep the numbers of the item it showed before.
		TaskEntity taskEntity = taskEntityWithInfor.getTaskEntity();
		long time = 0;
		if (taskEntity != null) {
			LogUtil.e("taskEntity:" + taskEntity.toString());
			// The 1000L literal makes the product a long, so a large date value cannot overflow
			// int before it is passed to TaskUtil.canSetTask with the task type.
			time = taskEntity.getDate() * 1000L;
			boolean canSetTask = TaskUtil.canSetTask(taskType, time);

			// Each change value chooses its row's label: zero or above gets the rising text, below
			// zero the falling text; for example, -2 on the total row takes the falling text.
			if (taskEntityWithInfor.getGoUpTotal() >= 0) {
				viewHolder.upDownText1.setText("  上升");
			} else {
				viewHolder.upDownText1.setText("  下降");
			}

			if (taskEntityWithInfor.getGoUpNonStop() >= 0) {
				viewHolder.upDownText2.setText("  上升");
			} else {
				viewHolder.upDownText2.setText("  下降");
			}

			if (taskEntityWithInfor.getGoUpMax() >= 0) {
				viewHolder.upDownText3.setText("  上升");
			} else {
				viewHolder.upDownText3.setText("  下降");
			}

			String rankNonStop = "0%";
			String rankTotal = "0%";
			String rankMax = "0%";

			// Each rank becomes a whole percentage of getTotalNumber, truncated by the int cast:
			// rank 3 of 7 gives 300.0 / 7 = 42.85…, shown as 42%. With a total of zero the
			// divisions are skipped and every rank keeps its 0% default.
			if (taskEntity.getTotalNumber() != 0) {

				int tempInt = 0;
				tempInt = (int) (taskEntity.getRankNonstop() * 100.0 / taskEntity.getTotalNumber());
				rankNonStop = tempInt + "%";

				tempInt = (int) (taskEntity.getRankTotal() * 100.0 / taskEntity.getTotalNumber());
				rankTotal = tempInt + "%";

				tempInt = (int) (taskEntity.getRankMax() * 100.0 / taskEntity.getTotalNumber());
				rankMax = tempInt + "%";
			}
			viewHolder.line1_1.setText(taskEntity.getCountTotal() + "");
			viewHolder.line1_2.setText(rankTotal);
			viewHolder.line1_3.setText(taskEntityWithInfor.getGoUpTotal() + "");

			viewHolder.line2_1.setText(taskEntity.getCountNonstop() + "");
			viewHolder.line2_2.setText(rankNonStop);
			viewHolder.line2_3.setText(taskEntityWithInfor.getGoUpNonStop() + "");

			viewHolder.line3_1.setText(taskEntity.getCountMax() + "");
			viewHolder.line3_2.setText(rankMax);
			viewHolder.line3_3.setText(taskEntityWithInfor.getGoUpMax() + "");

			// These setClickable calls must come after setOnClickListener above, which turns
			// clickable back on. When canSetTask is false, the complete marker is shown and taps
			// on setTaskIV are not delivered.
			if (canSetTask) {
				viewHolder.completeIV.setVisibility(View.GONE);
				viewHolder.setTaskIV.setClickable(true);
			} else {
				viewHolder.completeIV.setVisibility(View.VISIBLE);
				viewHolder.setTaskIV.setClickable(false);
			}

			viewHolder.nonStoryTV.setBackgroundResource(R.drawable.shape_constellation);
			viewHolder.allTV.setBackgroundResource(R.drawable.shape_constellation);
			viewHolder.rankTV.setBackgroundResource(R.drawable.shape_constellation);

		} else {
			viewHolder.completeIV.setVisibility(View.GONE);
			viewHolder.setTaskIV.setClickable(true);

			viewHolder.nonStoryTV.setText("连续完成" + 0 + "次");
			viewHolder.allTV.setText("总共完成" + 0 + "次");
			viewHolder.rankTV.setText("最长连续" + 0 + "次");

			viewHolder.line1_1.setText("0");
			viewHolder.line1_2.setText("0%");
			viewHolder.line1_3.setText("0");
			viewHolder.line2_1.setText("0");
			viewHolder.line2_2.setText("0%");
			viewHolder.line2_3.setText("0");
			viewHolder.line3_1.setText("0");
			viewHolder.line3_2.setText("0%");
			viewHolder.line3_3.setText("0");
		}
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	/**
	 * Looks up every card_item view once per holder so that binding reuses the references. For row
	 * N, lineN_1, lineN_2 and lineN_3 hold count, rank percentage and change, as onBindViewHolder
	 * fills them: row 1 total, row 2 non-stop, row 3 max.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {

		ImageView mImageView;
		ImageView mImageViewLeft;
		ImageView setTaskIV;
		ImageView completeIV;
		TextView nonStoryTV;
		TextView rankTV;
		TextView allTV;
		TextView nameTV;
		TextView introTV;
		ImageView typeIV;
		
		TextView line1_1;
		TextView line1_2;
		TextView line1_3;
		
		TextView line2_1;
		TextView line2_2;
		TextView line2_3;
		
		TextView line3_1;
		TextView line3_2;
		TextView line3_3;
		
		TextView upDownText1;
		TextView upDownText2;
		TextView upDownText3;

		MyViewHolder(View itemView) {
			super(itemView);
			nameTV = (TextView) itemView.findViewById(R.id.tv_name);
			typeIV = (ImageView) itemView.findViewById(R.id.task_type_img);
			nonStoryTV = (TextView) itemView.findViewById(R.id.tv_constellation);
			rankTV = (TextView) itemView.findViewById(R.id.tv_test);
			introTV = (TextView) itemView.findViewById(R.id.tv_intro);
			allTV = (TextView) itemView.findViewById(R.id.tv_all_count);
			mImageView = (ImageView) itemView.findViewById(R.id.iv_like);
			mImageViewLeft = (ImageView) itemView.findViewById(R.id.iv_like_left);
			setTaskIV = (ImageView) itemView.findViewById(R.id.iv_dislike);
			completeIV = (ImageView) itemView.findViewById(R.id.task_complete_iv);
			
			line1_1 = (TextView) itemView.findViewById(R.id.tv_all_count_2);
			line1_2 = (TextView) itemView.findViewById(R.id.tv_all_count_4);
			line1_3 = (TextView) itemView.findViewById(R.id.tv_all_count_6);
			
			line2_1 = (TextView) itemView.findViewById(R.id.tv_all_count_22);
			line2_2 = (TextView) itemView.findViewById(R.id.tv_all_count_24);
			line2_3 = (TextView) itemView.findViewById(R.id.tv_all_count_26);
			
			line3_1 = (TextView) itemView.findViewById(R.id.tv_all_count_32);
			line3_2 = (TextView) itemView.findViewById(R.id.tv_all_count_34);
			line3_3 = (TextView) itemView.findViewById(R.id.tv_all_count_36);
			
			upDownText1 = (TextView) itemView.findViewById(R.id.tv_all_count_5);
			upDownText2 = (TextView) itemView.findViewById(R.id.tv_all_count_25);
			upDownText3 = (TextView) itemView.findViewById(R.id.tv_all_count_35);
		}
	}

	/**
	 * onItemClick comes from mImageView, onItemClickLeft from mImageViewLeft, and setTask from
	 * setTaskIV together with that item's TaskJson.
	 */
	public interface OnItemClickListener {

		public void onItemClick(int position);

		public void onItemClickLeft(int position);

		public void setTask(int position, TaskJson taskJson);
	}
}
