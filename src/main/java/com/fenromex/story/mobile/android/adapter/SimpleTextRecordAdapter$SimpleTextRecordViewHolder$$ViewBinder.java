/*
 * Binds the six view fields of a SimpleTextRecordAdapter row holder to their layout views by
 * resource id, and clears them again on unbind.
 */
package com.fenromex.story.mobile.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.fenromex.story.mobile.android.R;

/**
 * Works for any holder type T that extends SimpleTextRecordViewHolder, so every field it writes
 * must exist on that holder with a matching view type.
 */
public class SimpleTextRecordAdapter$SimpleTextRecordViewHolder$$ViewBinder<T extends SimpleTextRecordAdapter.SimpleTextRecordViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field is looked up as a required view and then cast to the field's declared type. The
   * quoted field name is the text used in the error if the id is absent or the cast fails.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_recyclerview, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.item_recyclerview, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.sentence_number, "field 'mSentence'");
    target.mSentence = finder.castView(view, R.id.sentence_number, "field 'mSentence'");
    view = finder.findRequiredView(source, R.id.item_relative_layout, "field 'mRelativeLayout'");
    target.mRelativeLayout = finder.castView(view, R.id.item_relative_layout, "field 'mRelativeLayout'");
    view = finder.findRequiredView(source, R.id.item_bottom, "field 'mBottomRelativeLayout'");
    target.mBottomRelativeLayout = finder.castView(view, R.id.item_bottom, "field 'mBottomRelativeLayout'");
    view = finder.findRequiredView(source, R.id.iv_listen, "field 'mImageViewListen'");
    target.mImageViewListen = finder.castView(view, R.id.iv_listen, "field 'mImageViewListen'");
    view = finder.findRequiredView(source, R.id.iv_record, "field 'mImageViewRecord'");
    target.mImageViewRecord = finder.castView(view, R.id.iv_record, "field 'mImageViewRecord'");
  }

  /**
   * Nulls every field that bind set, so the holder no longer keeps those views after unbind.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.mSentence = null;
    target.mRelativeLayout = null;
    target.mBottomRelativeLayout = null;
    target.mImageViewListen = null;
    target.mImageViewRecord = null;
  }
}
