/*
 * Connects SimpleRepeatRecordActivity to its layout through ButterKnife. bind looks up each view
 * in source by resource id, stores six of them in the activity's fields, and attaches debounced
 * click listeners that forward taps to the activity's handler methods. unbind clears those six
 * field references; it leaves the click listeners on the views. bind must run after the layout
 * exists in source, because every lookup is required.
 */
package com.fenromex.story.mobile.android.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.fenromex.story.mobile.android.R;

public class SimpleRepeatRecordActivity$$ViewBinder<T extends SimpleRepeatRecordActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call fails with the quoted description if the id is absent, so a layout
   * that lacks any of these ids stops binding at that view. castView then converts the found view
   * to the field's declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclelistview, "field 'mRecyclelistview'");
    target.mRecyclelistview = finder.castView(view, R.id.recyclelistview, "field 'mRecyclelistview'");
    view = finder.findRequiredView(source, R.id.seekbar, "field 'mSeekBar'");
    target.mSeekBar = finder.castView(view, R.id.seekbar, "field 'mSeekBar'");
    view = finder.findRequiredView(source, R.id.story_name, "field 'tvStoryName'");
    target.tvStoryName = finder.castView(view, R.id.story_name, "field 'tvStoryName'");
    view = finder.findRequiredView(source, R.id.all_end_time, "field 'endTime'");
    target.endTime = finder.castView(view, R.id.all_end_time, "field 'endTime'");
    view = finder.findRequiredView(source, R.id.all_start_time, "field 'startTime'");
    target.startTime = finder.castView(view, R.id.all_start_time, "field 'startTime'");
    // The play_all view is both a field and the click source for startTimeClick, so one lookup
    // serves both uses.
    view = finder.findRequiredView(source, R.id.play_all, "field 'mPlayImageView' and method 'startTimeClick'");
    target.mPlayImageView = finder.castView(view, R.id.play_all, "field 'mPlayImageView'");
    // DebouncingOnClickListener drops extra taps that arrive before the pending one is handled, so
    // a fast double tap calls startTimeClick once. Every button below uses the same wrapper.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.startTimeClick();
      }
    });
    // From here on the views are only click sources and are not kept in fields, so unbind has
    // nothing to clear for them.
    view = finder.findRequiredView(source, R.id.advance_tv, "method 'advanceClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.advanceClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_listen_all, "method 'btnListenAll'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.btnListenAll();
      }
    });
    view = finder.findRequiredView(source, R.id.listen_all, "method 'listenAll'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.listenAll();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_single_record_delete, "method 'deleteBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.deleteBtn();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_single_record_publish, "method 'publishBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.publishBtn();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_single_record_save, "method 'saveBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.saveBtn();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_single_record_goback, "method 'gobackBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.gobackBtn();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_single_record_share, "method 'shareBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.shareBtn();
      }
    });
  }

  /**
   * Only the six field references are nulled; the listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.mRecyclelistview = null;
    target.mSeekBar = null;
    target.tvStoryName = null;
    target.endTime = null;
    target.startTime = null;
    target.mPlayImageView = null;
  }
}
