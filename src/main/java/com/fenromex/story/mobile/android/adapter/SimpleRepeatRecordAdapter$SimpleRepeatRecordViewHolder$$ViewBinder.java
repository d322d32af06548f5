/*
 * Wires a SimpleRepeatRecordViewHolder to its row layout. It assigns six view fields by id and
 * attaches debounced click listeners to three of them, which call the holder's logging methods.
 * unbind clears the fields. findRequiredView throws when an id is missing, and the descriptive
 * string is used in that error message.
 */
package com.fenromex.story.mobile.android.adapter;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.fenromex.story.mobile.android.R;

public class SimpleRepeatRecordAdapter$SimpleRepeatRecordViewHolder$$ViewBinder<T extends SimpleRepeatRecordAdapter.SimpleRepeatRecordViewHolder> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The record image carries both a field and a click handler, so it is looked up once and
        // used for both.
        view = finder.findRequiredView(source, R.id.image_record, "field 'mRecordImage' and method 'onViewClicked'");
        target.mRecordImage = finder.castView(view, R.id.image_record, "field 'mRecordImage'");
        // The debounced listener ignores rapid repeat clicks. The adapter's onBindViewHolder later
        // sets its own listeners on this view and on the play view, which replace these two. Only
        // the seekbar listener below stays in place.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void doClick(View v) {
                target.onViewClicked();
            }
        });

        view = finder.findRequiredView(source, R.id.play_record, "field 'mPlayImage' and method 'onPlayViewClicked'");
        target.mPlayImage = finder.castView(view, R.id.play_record, "field 'mPlayImage'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void doClick(View v) {
                target.onPlayViewClicked();
            }
        });

        view = finder.findRequiredView(source, R.id.order, "field 'order'");
        target.order = finder.castView(view, R.id.order, "field 'order'");

        view = finder.findRequiredView(source, R.id.item_relative_layout, "field 'mRelativeLayout'");
        target.mRelativeLayout = finder.castView(view, R.id.item_relative_layout, "field 'mRelativeLayout'");

        view = finder.findRequiredView(source, R.id.time, "field 'time'");
        target.time = finder.castView(view, R.id.time, "field 'time'");

        // A click on the progress bar only reaches onSeekBarViewClicked, which logs it. Nothing in
        // the adapter replaces this listener.
        view = finder.findRequiredView(source, R.id.seekbar, "field 'mProgressBar' and method 'onSeekBarViewClicked'");
        target.mProgressBar = finder.castView(view, R.id.seekbar, "field 'mProgressBar'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void doClick(View v) {
                target.onSeekBarViewClicked();
            }
        });
    }

    /**
     * Only the field references are cleared. Listeners already attached to the views stay on them.
     */
    @Override
    public void unbind(T target) {
        target.mRecordImage = null;
        target.mPlayImage = null;
        target.order = null;
        target.mRelativeLayout = null;
        target.time = null;
        target.mProgressBar = null;
    }
}
