/*
 * Connects SimpleTextRecordActivity to its layout. bind finds the recycler view by id and stores
 * it in the activity's mRecyclerView field. It then wires seven views so that each click calls one
 * no-argument activity method, through ButterKnife's debouncing listener, which ignores a click
 * that follows another too quickly. unbind clears only the recycler view field; the click
 * listeners stay attached to their views.
 */
package com.fenromex.story.mobile.android.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.fenromex.story.mobile.android.R;

public class SimpleTextRecordActivity$$ViewBinder<T extends com.fenromex.story.mobile.android.activity.SimpleTextRecordActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field or method when the id is
    // missing from the source view, so every id used here must exist in the bound layout.
    view = finder.findRequiredView(source, R.id.recyclelistview, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclelistview, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.btn_listen_all, "method 'listenAll'");
    // Each listener ignores the clicked view p0 and calls its target method with no arguments, so
    // the activity methods never learn which view fired.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.listenAll();
        }
      });
    view = finder.findRequiredView(source, R.id.advance_tv, "method 'advanceChange'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.advanceChange();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_single_record_delete, "method 'deleteBtn'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.deleteBtn();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_single_record_share, "method 'sharedBtn'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.sharedBtn();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_single_record_goback, "method 'goBackBtn'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.goBackBtn();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_single_record_publish, "method 'publishBtn'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.publishBtn();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_single_record_save, "method 'saveBtn'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.saveBtn();
        }
      });
  }

  /**
   * Only mRecyclerView is reset to null; any code that reads it after unbind sees null.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
