/*
 * Connects the OrganizeActivity screen to its layout. bind looks up four text fields and nine
 * clickable views in the source by resource id, stores the fields on the target, and routes each
 * click to the target's matching handler. unbind clears the four field references again. bind must
 * run after the layout is set, because every lookup is required and ButterKnife fails when an id
 * is absent.
 */
package com.fenromex.story.mobile.android.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.fenromex.story.mobile.android.R;

/**
 * Binder for OrganizeActivity or a subclass; the type parameter lets bind assign directly to the
 * target's package-visible fields and call its handlers.
 */
public class OrganizeActivity$$ViewBinder<T extends OrganizeActivity> implements ButterKnife.ViewBinder<T> {

  /**
   * Each lookup passes a description such as "field 'nameET'", which ButterKnife uses in its error
   * message when the view is missing; castView then casts the found view to the field's EditText
   * type. The same local view variable is reused for every lookup.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_create_fragment_story_title, "field 'nameET'");
    target.nameET = finder.castView(view, R.id.et_create_fragment_story_title, "field 'nameET'");
    view = finder.findRequiredView(source, R.id.organiser_et, "field 'organiserET'");
    target.organiserET = finder.castView(view, R.id.organiser_et, "field 'organiserET'");
    view = finder.findRequiredView(source, R.id.et_create_fragment_story_content, "field 'introET'");
    target.introET = finder.castView(view, R.id.et_create_fragment_story_content, "field 'introET'");
    view = finder.findRequiredView(source, R.id.et_create_fragment_story_introduction, "field 'ruleET'");
    target.ruleET = finder.castView(view, R.id.et_create_fragment_story_introduction, "field 'ruleET'");
    // The nine click bindings below follow one pattern: a DebouncingOnClickListener on the view
    // whose doClick ignores the clicked view and calls one no-argument handler on target. A
    // repeated click that arrives before the first is handled is dropped.
    view = finder.findRequiredView(source, R.id.bottom, "method 'changeSelectProtocol'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0
      ) {
        target.changeSelectProtocol();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_create_fragment_pic, "method 'selectPic'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0
      ) {
        target.selectPic();
      }
    });
    view = finder.findRequiredView(source, R.id.sure, "method 'sure'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0
      ) {
        target.sure();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_alldetails_delete, "method 'delete'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0
      ) {
        target.delete();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_create_fragment_storyType, "method 'getType'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0
      ) {
        target.getType();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_create_fragment_storyTag, "method 'getTag'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0
      ) {
        target.getTag();
      }
    });
    view = finder.findRequiredView(source, R.id.goback, "method 'goBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0
      ) {
        target.goBack();
      }
    });
    view = finder.findRequiredView(source, R.id.publish, "method 'publishMatch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0
      ) {
        target.publishMatch();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_alldetails_share, "method 'shareMatch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0
      ) {
        target.shareMatch();
      }
    });
  }

  /**
   * Only the four EditText fields are cleared; the click listeners set in bind stay attached to
   * their views and keep referencing target.
   */
  @Override public void unbind(T target) {
    target.nameET = null;
    target.organiserET = null;
    target.introET = null;
    target.ruleET = null;
  }
}
