/*
 * Connects StoryHomeActivity's annotated view fields and click methods to the views inside
 * `source`. `bind` looks up each view by id, casts and stores the six field views, and attaches a
 * debouncing click listener that forwards to the matching activity method. Eight views get
 * listeners, two of which are also stored as fields. `unbind` clears only the stored fields; the
 * listeners stay on the views.
 */
package com.fenromex.story.mobile.android.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.fenromex.story.mobile.android.R;

public class StoryHomeActivity$$ViewBinder<T extends StoryHomeActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each `findRequiredView` call fails with its description string when the id is absent from the
   * layout. This means a layout change that drops any of these ids breaks `bind` itself, before
   * any click handler runs.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.icon, "field 'mImageView' and method 'selectIconClick'");
    target.mImageView = finder.castView(view, R.id.icon, "field 'mImageView'");
    // The same view gets both a field and a listener. `DebouncingOnClickListener` ignores rapid
    // repeat taps before calling into the target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.selectIconClick();
      }
    });
    view = finder.findRequiredView(source, R.id.et_name, "field 'nameET'");
    target.nameET = finder.castView(view, R.id.et_name, "field 'nameET'");
    view = finder.findRequiredView(source, R.id.et_motto, "field 'mottoET'");
    target.mottoET = finder.castView(view, R.id.et_motto, "field 'mottoET'");
    view = finder.findRequiredView(source, R.id.intro_et, "field 'introET'");
    target.introET = finder.castView(view, R.id.intro_et, "field 'introET'");
    view = finder.findRequiredView(source, R.id.cb_regiset_checkAgree, "field 'mCheckBox'");
    target.mCheckBox = finder.castView(view, R.id.cb_regiset_checkAgree, "field 'mCheckBox'");
    view = finder.findRequiredView(source, R.id.btn_comment_activity, "field 'mRelativeLayout' and method 'sureClick'");
    target.mRelativeLayout = finder.castView(view, R.id.btn_comment_activity, "field 'mRelativeLayout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.sureClick();
      }
    });
    view = finder.findRequiredView(source, R.id.service, "method 'serverClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.serverClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_comment_cancel, "method 'gobackClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.gobackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.clear_name, "method 'clearNameClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clearNameClick();
      }
    });
    view = finder.findRequiredView(source, R.id.clear_motto, "method 'clearMottoClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clearMottoClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_user_protocol, "method 'seeProtocalClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.seeProtocalClick();
      }
    });
    view = finder.findRequiredView(source, R.id.user_agreement, "method 'selectProtocalClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.selectProtocalClick();
      }
    });
  }

  /**
   * Nulls exactly the six views `bind` stored. Views bound only for clicks have no field, so there
   * is nothing to clear for them.
   */
  @Override public void unbind(T target) {
    target.mImageView = null;
    target.nameET = null;
    target.mottoET = null;
    target.introET = null;
    target.mCheckBox = null;
    target.mRelativeLayout = null;
  }
}
