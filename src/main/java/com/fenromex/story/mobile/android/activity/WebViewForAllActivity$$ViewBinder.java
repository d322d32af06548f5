/*
 * Binds and releases the mImageView field of WebViewForAllActivity for ButterKnife, looked up by
 * the animation_iv id.
 */
package com.fenromex.story.mobile.android.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.fenromex.story.mobile.android.R;

public class WebViewForAllActivity$$ViewBinder<T extends WebViewForAllActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the given field description if the layout has no such view.
        view = finder.findRequiredView(source, R.id.animation_iv, "field 'mImageView'");
        target.mImageView = finder.castView(view, R.id.animation_iv, "field 'mImageView'");
    }

    @Override
    public void unbind(T target) {
        target.mImageView = null;
    }
}
