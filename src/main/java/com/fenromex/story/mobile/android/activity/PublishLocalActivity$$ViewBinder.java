/*
 * Connects the publishing screen's views to its fields and click handlers. bind looks up two text
 * fields and nine clickable views in the given source, assigns the fields and wires each view to
 * one handler method, and unbind clears the two field references. Every lookup goes through
 * findRequiredView, so a layout that lacks any of these ids fails at bind time with a message
 * naming the field or method.
 */
package com.fenromex.story.mobile.android.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.fenromex.story.mobile.android.R;

public class PublishLocalActivity$$ViewBinder<T extends PublishLocalActivity> implements ButterKnife.ViewBinder<T> {
    /**
     * One local view variable is reused for each lookup. Each listener captures the final target,
     * so a click calls the activity's handler directly. DebouncingOnClickListener filters out
     * rapid repeat clicks, so a double tap normally runs a handler once.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.et_single_record_story_title, "field 'nameSrEd'");
        // castView converts the found view to the field's declared EditText type; the string names
        // the field in the error if the view has another type.
        target.nameSrEd = finder.castView(view, R.id.et_single_record_story_title, "field 'nameSrEd'");
        view = finder.findRequiredView(source, R.id.et_single_record_story_content, "field 'introSrEd'");
        target.introSrEd = finder.castView(view, R.id.et_single_record_story_content, "field 'introSrEd'");
        view = finder.findRequiredView(source, R.id.btn_single_record_share, "method 'btnShared'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.btnShared();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_single_record_goback, "method 'btnGoBack'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.btnGoBack();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_single_record_storyType, "method 'btnType'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.btnType();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_single_record_save, "method 'btnSave'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.btnSave();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_single_record_storyTag, "method 'btnTag'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.btnTag();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_single_record_delete, "method 'btnDelete'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.btnDelete();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_single_record_publish, "method 'btnPublish'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.btnPublish();
            }
        });
        // This handler is attached to a layout container id rather than a button, so a tap
        // anywhere in that region runs btnLocalFile.
        view = finder.findRequiredView(source, R.id.rl_single_content, "method 'btnLocalFile'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.btnLocalFile();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_single_record_pic, "method 'btnPic'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.btnPic();
            }
        });
    }

    /**
     * Only the two fields are cleared here; the click listeners set in bind stay on their views
     * and still hold the target.
     */
    @Override public void unbind(T target) {
        target.nameSrEd = null;
        target.introSrEd = null;
    }
}
