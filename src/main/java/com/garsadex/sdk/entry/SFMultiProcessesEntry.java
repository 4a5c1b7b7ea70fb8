/*
 * Relays topic and content messages between processes of the same app through a broadcast limited
 * to the app's package, and hands accepted messages to native code. The constructor initializes
 * the native side and then registers a listener for a fixed action and category with the shared
 * receiver manager. The listener drops a broadcast when its target package is not this app, when
 * it has no encode flag, when native code rejects the flag, or when it carries this process's own
 * pid. A message from the main process is acted on by any other process, while a message from a
 * child process is acted on only by the main process. sendMultiProcessesBroadcast builds the
 * matching Intent with the sender's identity and a flag supplied by native code.
 */
package com.garsadex.sdk.entry;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.base.receiver.SFCommonReceiverManager;
import com.garsadex.sdk.utils.ProcessCompat;
import com.garsadex.sdk.utils.SFLogN;

public class SFMultiProcessesEntry {
    private static final String TAG = "SFMultiProcessesEntry";
    private final long mNativePtr;

    private static final String INTENT_KEY_SEND_ENCODE_FLAG     = "key_send_encode_flag";
    private static final String INTENT_KEY_TOPIC                = "key_topic";
    private static final String INTENT_KEY_CONTENT              = "key_content";
    private static final String ACTION_MULTI_PROCESS_PRO        = "com_garsadex_action_multi_process_pro";
    private static final String CATEGORY_MULTI_PROCESS_PRO      = "com_garsadex_category_multi_process_pro";
    private static final String INTENT_KEY_PROCESS_NAME         = "key_process_name";
    private static final String INTENT_KEY_PROCESS_ID           = "key_process_id";
    private static final String INTENT_KEY_SEND_FROM_MAIN_PROCESS = "key_send_from_main_process";

    private native void initNative(long nativePtr);
    private native void doMultiProcessesActionNative(long nativePtr, String topic, String content);
    private native String getBroadcastEncodeFlag(long nativePtr);
    private native boolean isBroadcastFlag(long nativePtr, final String strEncodeFlag);


    /**
     * Handed to the shared receiver manager together with the action and category filter in the
     * constructor; each check below filters a broadcast before any native call.
     */
    private final SFCommonReceiverManager.SFCommonReceiverListener mSFCommonReceiverListener = new SFCommonReceiverManager.SFCommonReceiverListener() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                SFLogN.warn2(TAG, "onReceive failed.", "intent is null");
                return;
            }

            String action = intent.getAction();



            String processName = intent.getStringExtra(INTENT_KEY_PROCESS_NAME);
            // -1 is the default when the extra is absent and matches no real pid, so such a
            // broadcast is treated as coming from another process.
            int processId = intent.getIntExtra(INTENT_KEY_PROCESS_ID, -1);
            String sendEncodeFlag = intent.getStringExtra(INTENT_KEY_SEND_ENCODE_FLAG);
            // Returns the package the sender set with setPackage; a broadcast without one yields
            // null and fails the comparison below.
            String callPackageName = intent.getPackage();
            SFLogN.info(TAG, "onReceive action:" + action + " processName:" + processName + " processId:" + processId + "  callPackageName: "+ callPackageName);

            if(!TextUtils.equals(context.getPackageName(), callPackageName)){
                SFLogN.info(TAG, "callPackage is not equals:" + callPackageName);
                return;
            }

            if (TextUtils.isEmpty(sendEncodeFlag)) {
                SFLogN.info(TAG, "encodeFlag is empty");
                return;
            }

            // The sender obtains this flag from getBroadcastEncodeFlag on its own native instance;
            // native code decides whether it is accepted.
            if(!isBroadcastFlag(mNativePtr, sendEncodeFlag)) {
                SFLogN.info(TAG, "encodeFlag is error:" + sendEncodeFlag);
                return;
            }


            // Every process both sends and receives on this action, so a message carrying the
            // receiver's own pid is dropped rather than acted on.
            if(processId != android.os.Process.myPid()) {
                boolean sendFromMainProcess = intent.getBooleanExtra(INTENT_KEY_SEND_FROM_MAIN_PROCESS, false);
                String topic = intent.getStringExtra(INTENT_KEY_TOPIC);
                String content = intent.getStringExtra(INTENT_KEY_CONTENT);

                SFLogN.info(TAG, "onReceive action:" + action + " sendFromMainProcess:" + sendFromMainProcess + " topic:" + topic );


                // Child processes therefore never act on each other's messages; only the main
                // process handles those.
                if(sendFromMainProcess) {//收到主进程的广播
                    doMultiProcessesAction(topic, content);
                } else {//收到子进程的广播
                    if (ProcessCompat.isMainProcess(context)) {//主进程处理子进程的广播
                        doMultiProcessesAction(topic, content);
                    } else {
                        SFLogN.info(TAG, "onReceive action:" + action + ", child process can not do child broadcast");
                    }
                }
            } else {
                SFLogN.info(TAG, "onReceive action:" + action + ", broadcast sent by oneself, do nothing");
            }
        }
    };


    public SFMultiProcessesEntry(final long nativePtr) {
        mNativePtr = nativePtr;

        // Native initialization precedes receiver registration, so a broadcast arriving right
        // after registration finds the native instance already initialized.
        initNative(mNativePtr);

        registerMultiProcessesReceiver();
    }

    private void doMultiProcessesAction(String topic, String content) {
        // mNativePtr is final, so a zero pointer from the constructor makes every forwarded
        // message throw here.
        ensureNativePtr();
        doMultiProcessesActionNative(mNativePtr, topic, content);
    }

    private void registerMultiProcessesReceiver() {
        // The action and category must match those set in sendMultiProcessesBroadcast for the
        // listener to receive these broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_MULTI_PROCESS_PRO);
        intentFilter.addCategory(CATEGORY_MULTI_PROCESS_PRO);

        SFCommonReceiverManager manager = SFCommonReceiverManager.getInstance();
        manager.registerReceiver(intentFilter, mSFCommonReceiverListener);

        SFLogN.info(TAG, "registerMultiProcessesReceiver done");
    }

    private void sendMultiProcessesBroadcast(String topic, String content) {
        Context context = GarsadexCore.getContext();

        // Throws NullPointerException while the core context is not yet set.
        if (context == null) {
            throw new NullPointerException("sendOnlineMsg context null");
        }

        SFLogN.info(TAG, "sendMultiProcessesBroadcast call, will sendBroadcast.");

		Intent intent = new Intent();
		intent.setAction(ACTION_MULTI_PROCESS_PRO);
		intent.addCategory(CATEGORY_MULTI_PROCESS_PRO);
		intent.putExtra(INTENT_KEY_TOPIC, topic);
		intent.putExtra(INTENT_KEY_CONTENT, content);
		intent.putExtra(INTENT_KEY_PROCESS_NAME, ProcessCompat.getProcessName());
		intent.putExtra(INTENT_KEY_PROCESS_ID, android.os.Process.myPid());
		// Receivers read this flag to apply the routing rule in the listener.
		intent.putExtra(INTENT_KEY_SEND_FROM_MAIN_PROCESS, ProcessCompat.isMainProcess(context));
		// Receivers check this flag with isBroadcastFlag and drop the broadcast if native code
		// rejects it.
		intent.putExtra(INTENT_KEY_SEND_ENCODE_FLAG, getBroadcastEncodeFlag(mNativePtr));
		// Limiting the intent to the app's own package keeps delivery within the app; it is also
		// the value the listener compares through getPackage.
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
    }


    private void ensureNativePtr() {
        if (0 == mNativePtr) {
            throw new RuntimeException(
                    "native引用为空! 可能原因\n1.您未初始化(请初始化)\n2.初始化失败(检查初始化时传入参数是否正确)");
        }
    }
}
