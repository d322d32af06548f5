/*
 * Connects SprofileManagerActivity to its layout with ButterKnife. bind looks up each required
 * view in source by resource id, stores the image view and the two text views in the target's
 * fields, and attaches click listeners that forward to the target's handler methods. unbind clears
 * the three view fields again.
 */
package com.fenromex.story.mobile.android.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.fenromex.story.mobile.android.R;

public class SprofileManagerActivity$$ViewBinder<T extends SprofileManagerActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // ButterKnife puts each description string into the error it raises when that id is not found
    // in source. A layout missing any of these seven ids therefore fails here at bind time rather
    // than later.
    view = finder.findRequiredView(source, R.id.sprofile, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.sprofile, "field 'mImageView'");
    view = finder.findRequiredView(source, R.id.name, "field 'mTextViewName'");
    target.mTextViewName = finder.castView(view, R.id.name, "field 'mTextViewName'");
    view = finder.findRequiredView(source, R.id.intro, "field 'mTextViewIntro'");
    target.mTextViewIntro = finder.castView(view, R.id.intro, "field 'mTextViewIntro'");
    view = finder.findRequiredView(source, R.id.go_back, "method 'goBackClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.modify_story_home_information, "method 'modifyInformationClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.modifyInformationClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_modify_inf, "method 'modifyInformationLLClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.modifyInformationLLClick();
      }
    });
    // The check_my_publish_story view is wired to goBack, while the go_back view is wired to
    // goBackClick, so the two names are easy to swap when editing.
    view = finder.findRequiredView(source, R.id.check_my_publish_story, "method 'goBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goBack();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the three view fields are cleared; the click listeners set in bind are left on their
    // views.
    target.mImageView = null;
    target.mTextViewName = null;
    target.mTextViewIntro = null;
  }
}
