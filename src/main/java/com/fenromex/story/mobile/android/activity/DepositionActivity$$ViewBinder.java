/*
 * Binds five view fields of DepositionActivity: bind looks up each id in source through the
 * finder, casts the view to the field's type and assigns it, and unbind sets the same fields back
 * to null. findRequiredView fails when an id is missing from the layout, and the quoted field name
 * identifies which one, so every listed id must exist.
 */
package com.fenromex.story.mobile.android.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.fenromex.story.mobile.android.R;

public class DepositionActivity$$ViewBinder<T extends DepositionActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.amount, "field 'allAmountTV'");
    target.allAmountTV = finder.castView(view, R.id.amount, "field 'allAmountTV'");
    view = finder.findRequiredView(source, R.id.balance, "field 'balanceTV'");
    target.balanceTV = finder.castView(view, R.id.balance, "field 'balanceTV'");
    view = finder.findRequiredView(source, R.id.giftbalance, "field 'giftBalanceTV'");
    target.giftBalanceTV = finder.castView(view, R.id.giftbalance, "field 'giftBalanceTV'");
    view = finder.findRequiredView(source, R.id.y, "field 'goBack'");
    target.goBack = finder.castView(view, R.id.y, "field 'goBack'");
    view = finder.findRequiredView(source, R.id.x, "field 'addTV'");
    target.addTV = finder.castView(view, R.id.x, "field 'addTV'");
  }

  @Override public void unbind(T target) {
    target.allAmountTV = null;
    target.balanceTV = null;
    target.giftBalanceTV = null;
    target.goBack = null;
    target.addTV = null;
  }
}
