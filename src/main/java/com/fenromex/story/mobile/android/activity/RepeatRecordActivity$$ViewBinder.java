/*
 * Binds a RepeatRecordActivity target so that a debounced click on simple_tv calls goToSimple.
 * unbind releases nothing.
 */
package com.fenromex.story.mobile.android.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.fenromex.story.mobile.android.R;

public class RepeatRecordActivity$$ViewBinder<T extends RepeatRecordActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails the bind if simple_tv is missing; the quoted text names this binding
    // in that error.
    view = finder.findRequiredView(source, R.id.simple_tv, "method 'goToSimple'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.goToSimple();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
