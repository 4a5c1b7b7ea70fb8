/*
 * Dialog whose dismiss fades the content view out over 300 ms before the real dismissal, plus a
 * Builder that collects texts, buttons, listeners and display options. Builder.create builds a
 * fresh content view and dialog, hides the parts that were not configured, and shapes the button
 * backgrounds by how many buttons are visible. It then applies the message options, cancelability
 * and window size, and returns the dialog, which getDialog keeps returning afterwards.
 * setMessageText, setTitleText and setMessageVisible change the built view directly, so they need
 * create to have run first.
 */
package com.garsadex.sdk.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * 自定义对话框，关闭时带有淡出动画
 */
public class CommonDialog extends Dialog {

    /**
     * Computed once at class load by passing 8f to Garsadex_a; used for the dialog background and
     * the button corners.
     */
    private static final int CORNER_RADIUS = com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(8f);

    private Context context;
    /**
     * dismiss animates this view, so it must be the view actually shown in the dialog.
     */
    private View contentView;

    public CommonDialog(Context context, View contentView) {
        super(context);
        this.contentView = contentView;
        initContext(context);
    }

    private void initContext(Context context) {
        this.context = context;
    }

    @Override
    public void dismiss() {
        // The real dismissal waits for the animation to end, so the dialog stays visible for 300
        // ms after dismiss returns.
        FadeOutAnimation animation = new FadeOutAnimation();
        contentView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Calls Dialog.dismiss directly; calling dismiss() here would re-enter this
                // override and start another fade instead of closing.
                CommonDialog.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private static class FadeOutAnimation extends AnimationSet {
        public FadeOutAnimation() {
            // false keeps each child animation's own interpolator instead of sharing one across
            // the set.
            super(false);

            init();
        }

        private void init() {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(300);
            addAnimation(alphaAnimation);
        }
    }

    /**
     * 用来生成 CommonDialog
     */
    public static class Builder {

        private Context context;
        private CommonDialog commonDialog;
        private com.garsadex.sdk.common.ui.Garsadex_a.Garsadex_b contentView;
        private String message;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * -1 means keep the view's own color; because Color.WHITE is also -1, opaque white cannot
         * be set through these fields.
         */
        private int positiveTextColor = -1;
        private int negativeTextColor = -1;
        private String negativeText;
        private boolean scrollable = false;
        private int maxLines;
        private boolean showTitle = false;
        /**
         * Boxed so null means never set; create then leaves the dialog's default cancelability
         * untouched.
         */
        private Boolean cancelable;
        private boolean hasCustomMessage = false;
        private String customMessage = "";
        /**
         * Both default to -1; create applies them only when they are greater than 0.
         */
        private int messageTextSize = -1;
        private int messageGravity = -1;

        public Builder(Context context) {
            this.context = context;
        }

        public CommonDialog create() {
            // Every create makes a new view and a new dialog and overwrites both fields, so
            // getDialog returns the latest one.
            contentView = new com.garsadex.sdk.common.ui.Garsadex_a.Garsadex_b(context);
            commonDialog = new CommonDialog(context, contentView);
            commonDialog.setCanceledOnTouchOutside(false);
            contentView.setBackground(new com.garsadex.sdk.Garsadex_c.Garsadex_f.Garsadex_a(Color.WHITE, CORNER_RADIUS));
            // Window features have to be requested before content is added, so this call comes
            // before addContentView.
            commonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            commonDialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The title stays hidden unless showTitle is true, even if setTitleText fills it in
            // later.
            if (!showTitle) {
                contentView.Garsadex_f.setVisibility(View.GONE);
            }

            if (!hasCustomMessage) {
                contentView.Garsadex_b_3.setVisibility(View.GONE);
            } else {
                contentView.Garsadex_b_3.setText(customMessage);
            }

            // The button appears only for non-empty text; without a listener it shows but its
            // clicks do nothing, and even with one the dialog is not dismissed unless the listener
            // does it.
            if (TextUtils.isEmpty(positiveText)) {
                contentView.Garsadex_d.setVisibility(View.GONE);
            } else {
                contentView.Garsadex_d.setVisibility(View.VISIBLE);
                contentView.Garsadex_d.setText(positiveText);
                if (positiveTextColor != -1) {
                    contentView.Garsadex_d.setTextColor(positiveTextColor);
                }
                if (positiveListener != null) {
                    contentView.Garsadex_d.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            positiveListener.onClick(commonDialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            }

            if (TextUtils.isEmpty(negativeText)) {
                contentView.Garsadex_c_3.setVisibility(View.GONE);
            } else {
                contentView.Garsadex_c_3.setVisibility(View.VISIBLE);
                contentView.Garsadex_c_3.setText(negativeText);
                if (negativeTextColor != -1) {
                    contentView.Garsadex_c_3.setTextColor(negativeTextColor);
                }
                if (negativeListener != null) {
                    contentView.Garsadex_c_3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            negativeListener.onClick(commonDialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }

            // Visibility is read back from the views, so it reflects the choices made above.
            final boolean hasPositiveBtn = contentView.Garsadex_d.getVisibility() == View.VISIBLE;
            final boolean hasNegativeBtn = contentView.Garsadex_c_3.getVisibility() == View.VISIBLE;

            // With two buttons, each gets CORNER_RADIUS in a different one of the last two
            // arguments, so the pair shares the rounded corners.
            if (hasPositiveBtn && hasNegativeBtn) {
                contentView.Garsadex_d.setBackground(new com.garsadex.sdk.Garsadex_c.Garsadex_f.Garsadex_c(com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.Garsadex_sI, 0, 0, CORNER_RADIUS, 0));
                contentView.Garsadex_c_3.setBackground(new com.garsadex.sdk.Garsadex_c.Garsadex_f.Garsadex_c(com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.Garsadex_sI, 0, 0, 0, CORNER_RADIUS));
            } else {
                contentView.Garsadex_e.setVisibility(View.GONE); // 少于两个按钮，则不显示分割线
                if (hasPositiveBtn) {
                    // A single button gets the radius in both of the last two arguments.
                    contentView.Garsadex_d.setBackground(new com.garsadex.sdk.Garsadex_c.Garsadex_f.Garsadex_c(com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.Garsadex_sI,
                            0, 0, CORNER_RADIUS, CORNER_RADIUS));
                } else if (hasNegativeBtn) {
                    contentView.Garsadex_c_3.setBackground(new com.garsadex.sdk.Garsadex_c.Garsadex_f.Garsadex_c(com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.Garsadex_sI,
                            0, 0, CORNER_RADIUS, CORNER_RADIUS));
                }
            }

            // Text size, gravity and scrolling are applied only when a non-empty message is set.
            if (!TextUtils.isEmpty(message)) {
                contentView.Garsadex_a.setText(message);
                if (messageTextSize > 0) {
                    contentView.Garsadex_a.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);
                }
                if (messageGravity > 0) {
                    contentView.Garsadex_a.setGravity(messageGravity);
                }
                if (scrollable) {
                    contentView.Garsadex_a.setMovementMethod(ScrollingMovementMethod.getInstance());
                    contentView.Garsadex_a.setMaxLines(maxLines);
                    contentView.Garsadex_a.setScrollbarFadingEnabled(false);
                }
            }

            if (cancelable != null) {
                commonDialog.setCancelable(cancelable);
            }
            // Window attributes are applied before the content view is set and the dialog is
            // returned.
            applyWindowParams(commonDialog);
            commonDialog.setContentView(contentView);
            return commonDialog;
        }

        private void applyWindowParams(Dialog dialog) {
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets only the content view's rounded white
                // background show.
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setDimAmount(0.2F); // 设置Dialog的背景遮罩层的透明度, 0 没有遮罩 1 黑色遮罩

                WindowManager.LayoutParams windowParams = window.getAttributes();
                // Width is the smaller of Garsadex_b() and Garsadex_a() times 0.5 or 0.8, chosen
                // by Garsadex_c(context); with 1080 and 2340, that gives 540 or 864.
                if (com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_c(context)) // dialog 宽度为屏幕短边的 1/2
                {
                    windowParams.width = (int) (Math.min(
                            com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_b(),
                            com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a()
                    ) * 0.5F);
                } else // dialog 宽度为屏幕短边的 4/5
                {
                    windowParams.width = (int) (Math.min(
                            com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_b(),
                            com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a()
                    ) * 0.8F);
                }
                windowParams.gravity = Gravity.CENTER;
                window.setAttributes(windowParams);
            }
        }

        /**
         * 为 Dialog 显示文本
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Writes to the view built by create; before create, contentView is null.
         */
        public void setMessageText(String message) {
            contentView.Garsadex_b_3.setText(message);
        }

        public void setTitleText(String title) {
            contentView.Garsadex_f.setText(title);
        }

        public void setMessageVisible(boolean isVisible) {
            contentView.Garsadex_b_3.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        /**
         * 为 Dialog 设定确定按钮
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * The null check makes this do nothing before create; it does not change positiveText, so
         * a later create uses the earlier text.
         */
        public Builder setPositiveButtonText(String text) {
            if (contentView != null && contentView.Garsadex_d != null) {
                contentView.Garsadex_d.setText(text);
            }
            return this;
        }

        /**
         * @param cancelable 是否能按返回键取消 dialog 显示
         */
        public Builder setCancelable(boolean cancelable) {
            // Only stored here; it takes effect at the next create.
            this.cancelable = cancelable;
            return this;
        }

        /**
         * 是否显示自定义 Dialog Message
         *
         * @param hasCustomMessage 是否显示自定义文本
         * @param message          自定义文本
         */
        public Builder setCustomMessage(boolean hasCustomMessage, String message) {
            // customMessage is shown only when hasCustomMessage is true; otherwise create hides
            // that view.
            this.hasCustomMessage = hasCustomMessage;
            this.customMessage = message;
            return this;
        }

        /**
         * Returns null until create has run.
         */
        public CommonDialog getDialog() {
            return commonDialog;
        }
    }

}
