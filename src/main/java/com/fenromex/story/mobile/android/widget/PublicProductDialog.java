/*
 * Builds a publishing dialog in which the user chooses free or paid and enters a price. The
 * Builder inflates a layout into a CustomAlertDialog. Tapping the free row hides a section and
 * marks the choice as free; tapping the pay-method row shows that section and marks it as paid.
 * The choice is kept in isFree for the caller to read. The confirm area passes the typed price to
 * the ISelectOk callback and closes the dialog, the other area only closes it, and show wraps
 * create and makes the dialog non-cancelable.
 */
package com.fenromex.story.mobile.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.LogUtil;

public class PublicProductDialog extends Dialog {
    public PublicProductDialog(@NonNull Context context) {
        super(context);
    }

    public PublicProductDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PublicProductDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {
        private Context mContext;
        /**
         * 0 means free and 1 means paid; only changeImage writes it, and it starts as free before
         * any row is tapped.
         */
        private int isFree = 0;
        private RelativeLayout xBtn;
        private RelativeLayout yBtn;
        private RelativeLayout relativeLayoutFree;
        private ImageView imageFree;
        private ImageView imagePay;
        private RelativeLayout relativeLayoutGone;
        private ISelectOk mISelectOk;

        public Builder(Context context, ISelectOk iSelectOk) {
            this.mContext = context;
            mISelectOk = iSelectOk;
        }

        /**
         * The caller reads this to learn which option was chosen last, because select only carries
         * the price text.
         */
        public int getIsFree() {
            return isFree;
        }

        public CustomAlertDialog create() {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            View layout = inflater.inflate(R.layout.publicvproduct, null);
            RelativeLayout relativeLayout = (RelativeLayout) layout.findViewById(R.id.pay_method);
            relativeLayoutGone = (RelativeLayout) layout.findViewById(R.id.gone_view);
            relativeLayoutFree = (RelativeLayout) layout.findViewById(R.id.free_pay);
            imageFree = (ImageView) layout.findViewById(R.id.image_free);
            imagePay = (ImageView) layout.findViewById(R.id.image_pay);
            xBtn = (RelativeLayout) layout.findViewById(R.id.x);
            yBtn = (RelativeLayout) layout.findViewById(R.id.y);
            final EditText editText = (EditText) layout.findViewById(R.id.price);
            // The returned dialog is a CustomAlertDialog built with its own style, not an instance
            // of this class.
            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(mContext, R.style.CustomAlertDialog);

            xBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customAlertDialog.dismiss();
                }
            });
            yBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The price string is passed as typed and may be empty; the free or paid
                    // choice is not part of it.
                    mISelectOk.select(editText.getText().toString());
                    customAlertDialog.dismiss();
                }
            });

            relativeLayoutFree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hiding gone_view goes with the free choice; tapping the pay row shows it
                    // again.
                    relativeLayoutGone.setVisibility(View.GONE);
                    changeImage(0);
                }
            });

            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    relativeLayoutGone.setVisibility(View.VISIBLE);
                    changeImage(1);
                }
            });
            // The content is added last, at full width and wrapped height.
            customAlertDialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return customAlertDialog;
        }

        public CustomAlertDialog show() {
            CustomAlertDialog alertDialog = create();
            // Because the dialog is non-cancelable, the back key and outside touches do not
            // dismiss it; its own two button areas close it.
            alertDialog.setCancelable(false);
            alertDialog.show();
            // The listener is set after show and returns false, so every key still goes to the
            // dialog's default handling and the listener only logs.
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    LogUtil.e("keyListen");
                    return false;
                }
            });
            return alertDialog;
        }

        /**
         * 0 selects free and any other value selects paid, swapping which of the two icons shows
         * the check image.
         */
        private void changeImage(int i) {
            if (i == 0) {
                imageFree.setBackgroundResource(R.drawable.image_right);
                imagePay.setBackgroundResource(R.drawable.image_erro);
                isFree = 0;
            } else {
                isFree = 1;
                imageFree.setBackgroundResource(R.drawable.image_erro);
                imagePay.setBackgroundResource(R.drawable.image_right);
            }
        }


        /**
         * Callback supplied by the caller to receive the price text on confirm.
         */
        public interface ISelectOk {
            void select(String string);
        }
    }
}
