/*
 * Asks the user for a verification code in a dialog and checks it with the server on a background
 * AsyncTask through SSOClient. Input that is not exactly four characters shows a toast and opens
 * the dialog again. A failed check shows the server's message and opens the dialog again. Success
 * reports true to the listener, and cancel reports false. The host activity is held only weakly.
 */
package com.garsadex.sdk.sso;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsadex.sdk.sso.Garsadex_i.Garsadex_b.Garsadex_b;
import com.garsadex.sdk.sso.Garsadex_i.Garsadex_b.Garsadex_c;
import com.garsadex.sdk.sso.Garsadex_l.Garsadex_f;
import com.garsadex.sdk.utils.SFLogN;

import java.lang.ref.WeakReference;

/**
 * 短信验证
 */
public class SSOVerifyCode {
    private static final String TAG = "SSOVerifyCode";
    /**
     * Held weakly so the host activity can be collected, which means getHostActivity may return
     * null.
     */
    private final WeakReference<Activity> mHostActivity;
    private final Context mContext;

    /**
     * Replaced by each execute call, so isShowing and finish act on the most recent dialog.
     */
    private Garsadex_c mDialog;
    private final OnVerifyResultListener mOnVerifyResultListener;

    public SSOVerifyCode(Activity activity, OnVerifyResultListener l) {
        mHostActivity = new WeakReference<Activity>(activity);
        // Dialogs built from this context use the Holo light dialog theme.
        mContext = new ContextDialogThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
        mOnVerifyResultListener = l;
    }

    /**
     * 展示验证码
     */
    public void execute() {
        mDialog = new Garsadex_c.Garsadex_a(mContext)
                .Garsadex_a(Garsadex_f.Garsadex_c.l0)
                .Garsadex_b(Garsadex_f.Garsadex_c.m0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The input is read before dismissing the dialog.
                        String verifyCode = mDialog.Garsadex_a();
                        mDialog.dismiss();
                        // Exactly four characters are required, with no trimming. "1234" starts
                        // the check, while "123" or "12345" shows a toast and builds a new dialog.
                        if (verifyCode.length() == 4) {
                            new VerifyCodeTask(SSOVerifyCode.this, verifyCode).execute();

                        } else {
                            Toast.makeText(mContext, Garsadex_f.Garsadex_c.r0, Toast.LENGTH_SHORT).show();
                            execute();
                        }
                    }
                }).Garsadex_a(Garsadex_f.Garsadex_c.n0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.dismiss();
                        // Cancel ends the flow by reporting false to the listener.
                        onVerifyResult(false);
                    }
                }).Garsadex_a(false).Garsadex_a();
        mDialog.show();
    }


    /**
     * 获取宿主Activity
     */
    public Activity getHostActivity() {
        return mHostActivity.get();
    }

    /**
     * 判断验证码对话框是否正在显示
     *
     * @return true-正在显示
     */
    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * 处理验证结果
     *
     * @param success true-验证成功
     */
    private void onVerifyResult(boolean success) {
        if (mOnVerifyResultListener != null) {
            mOnVerifyResultListener.onVerifyResult(success);
        }
    }

    /**
     * 关闭对话框
     */
    public void finish() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }


    /**
     * 验证验证码
     */
    private static class VerifyCodeTask extends AsyncTask<Void, Void, Void> {
        private String inputCode;
        private WeakReference<SSOVerifyCode> verifyCodeRef;
        private String resultMessage;
        private Garsadex_b fallbackDialog;
        private ProgressDialog progressDialog;

        public VerifyCodeTask(SSOVerifyCode ssoVerifyCode, String code) {
            this.verifyCodeRef = new WeakReference<SSOVerifyCode>(ssoVerifyCode);
            this.inputCode = code;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread. resultMessage stays null on success and holds the
            // failure text otherwise, with s0 used when the request throws.
            try {
                SSOClient client = new SSOClient("", inputCode);
                boolean result = client.sendVerifyCodeRequest();
                if (!result) {
                    resultMessage = client.getErrorMessage();
                }
            } catch (Exception e) {
                SFLogN.error(TAG, "connect server fail", e);
                resultMessage = Garsadex_f.Garsadex_c.s0;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            SSOVerifyCode ssoVC = verifyCodeRef.get();
            if (ssoVC != null) {
                // If showing the ProgressDialog throws, a Garsadex_b dialog is shown instead.
                // progressDialog is cleared first, so onPostExecute dismisses only the dialog that
                // was shown.
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(ssoVC.mContext);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle("");
                        progressDialog.setMessage(Garsadex_f.Garsadex_c.q0);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                } catch (Exception e) {
                    SFLogN.error2(TAG, "show ProgressDialog error. will show NoTitleProgressDialog.", "");
                    progressDialog = null;
                    if (fallbackDialog == null) {
                        fallbackDialog = new Garsadex_b(ssoVC.mContext);
                        fallbackDialog.setCancelable(false);
                        fallbackDialog.Garsadex_a(Garsadex_f.Garsadex_c.q0);
                    }
                    fallbackDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both dialogs stay null if SSOVerifyCode was already collected in onPreExecute, so
            // nothing is dismissed.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (fallbackDialog != null) {
                fallbackDialog.dismiss();
            }
            SSOVerifyCode ssoVC = verifyCodeRef.get();
            if (ssoVC != null) {
                // An empty resultMessage is treated as success.
                if (TextUtils.isEmpty(resultMessage)) {
                    ssoVC.onVerifyResult(true);
                } else {
                    Toast.makeText(ssoVC.mContext, resultMessage, Toast.LENGTH_LONG).show();
                    // Failure reopens the code dialog, so the flow repeats until a check succeeds
                    // or the user cancels.
                    ssoVC.execute();
                }
            }
        }
    }


    /**
     * 验证验证码通知接口
     */
    public interface OnVerifyResultListener {
        /**
         * 处理验证结果
         *
         * @param success true-验证成功
         */
        void onVerifyResult(boolean success);
    }
}
