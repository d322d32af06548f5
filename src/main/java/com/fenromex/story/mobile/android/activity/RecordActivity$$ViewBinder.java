/*
 * Connects the simple_tv view, looked up through the ButterKnife finder, to
 * RecordActivity.gotoSimple with a debouncing click listener. findRequiredView is given the method
 * name for its error text, and unbind does nothing.
 */
package com.fenromex.story.mobile.android.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.fenromex.story.mobile.android.R;

public class RecordActivity$$ViewBinder<T extends RecordActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.simple_tv, "method 'gotoSimple'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gotoSimple();
      }
    });
  }

  @Override
  public void unbind(T target) {
  }
}
