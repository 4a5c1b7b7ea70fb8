/*
 * Relays online-state changes between the app's processes by broadcast and applies them to a
 * native instance. The constructor subscribes to the SDK's online-state events, registers one
 * listener for two actions, then broadcasts a query that online peers answer with an online
 * message. On an online message from another process, the receiver checks the local state. It then
 * either lets the init-check listener reinitialize and go online, or sets the native state to
 * online without a request. The public state methods forward to native calls through mNativePtr.
 */
package com.garsadex.sdk.entry;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.SFSecuritySDKFactory;
import com.garsadex.sdk.base.SFOnlineState;
import com.garsadex.sdk.base.SFOnlineStateListener;
import com.garsadex.sdk.base.SFSDKType;
import com.garsadex.sdk.base.SFSdkInitCheckListener;
import com.garsadex.sdk.base.receiver.SFCommonReceiverManager;
import com.garsadex.sdk.utils.ProcessCompat;
import com.garsadex.sdk.utils.SFLogN;

import java.util.Map;

public class SFOnlineEntry {
    private static final String TAG = "SFOnlineEntry";
    /**
     * These actions, the category and the extra keys form the broadcast protocol between
     * processes: the receiver matches on the action strings and reads extras by these keys, so
     * every process must use identical values.
     */
    private static final String ACTION_ONLINE_STATE_CHANGE = "com_garsadex_process_msg_action_online_state_chagne";
    private static final String ACTION_QUERY_ONLINE_STATE = "com_garsadex_process_msg_action_qeury_online_state";
    private static final String CATEGORY_ONLINE_MSG = "com_garsadex_online_msg_catagory";
    private static final String KEY_IS_ONLINE = "key_is_online";
    /**
     * SFSDK 类型
     * {@link SFSDKType}
     */
    private static final String KEY_SFSDK_TYPE = "key_sfsdk_type";
    private static final String KEY_PROCESS_NAME = "key_process_name";//sdk所在进程名称
    private static final String KEY_PROCESS_ID = "key_process_id";//sdk的进程id

    public static final String KEY_USERINFO_DISPLAY_NAME = "data.displayName";
    public static final String KEY_USERINFO_PHONE = "data.userInfo.phone";

    /**
     * Read only when an online message from another process arrives; while it is null the receiver
     * falls back to changeOnlineStateWithoutRequest.
     */
    private SFSdkInitCheckListener mSFSdkInitCheckListener = null;

    /**
     * Zero means no native instance exists; every native-backed method checks it through
     * ensureNativePtr first.
     */
    private final long mNativePtr;

    public SFOnlineEntry(long ptr) {
        mNativePtr = ptr;
        // Only a transition to online is broadcast; other states are just logged here.
        SFSecuritySDKFactory.getInstance().getSecuritySDK().registerOnlineStateListener(new SFOnlineStateListener() {
            @Override
            public void onOnlineStateChanged(SFOnlineState sfOnlineState) {
                SFLogN.info(TAG, "onOnlineStateChanged call, state is " + sfOnlineState.toInit());

                if (sfOnlineState == SFOnlineState.ONLINE_STATE_ONLINE) {
                    // A null context from GarsadexCore makes sendOnlineMsg throw
                    // NullPointerException, which nothing in this callback catches.
                    sendOnlineMsg(true);
                }
            }
        });

        // Both receivers are registered before the query goes out, so an online reply from another
        // process finds a listener in place.
        registerQueryOnlineStateMsgReceiver();
        registerOnlineMsgReceiver();
        sendQueryOnlineStateMsg();
    }

    public void setSFSdkInitCheckListener(SFSdkInitCheckListener listener) {
        mSFSdkInitCheckListener = listener;
    }

    private final SFCommonReceiverManager.SFCommonReceiverListener mSFCommonReceiverListener = new SFCommonReceiverManager.SFCommonReceiverListener() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                SFLogN.warn2(TAG, "onReceive failed.", "intent is null");
                return;
            }

            // A process whose SDK flags have bit 0x400000 set drops every message before reading
            // the action.
            boolean isATrust = isaTrustChannelProcess();
            if (isATrust) {
                SFLogN.info(TAG, "is atrust channel process, do nothing");
                return;
            }

            String action = intent.getAction();
            String processName = intent.getStringExtra(KEY_PROCESS_NAME);
            // A missing process id defaults to -1, which matches no real pid, so such an intent is
            // handled as coming from another process.
            int processId = intent.getIntExtra(KEY_PROCESS_ID, -1);

            SFLogN.info(TAG, "onReceive action:" + action + " processName:" + processName + " processId:" + processId);

            // This process's own broadcasts can reach its own listener; the pid comparison stops
            // it from answering its own query or reacting to its own online message.
            boolean isFromOtherProcess = (processId != android.os.Process.myPid());
            if (!isFromOtherProcess) {
                SFLogN.info(TAG, "broadcast sent by oneself, do nothing");
                return;
            }

            if (ACTION_ONLINE_STATE_CHANGE.equals(action)) {
                doActionForOnlineStateChange(intent);
            } else if (ACTION_QUERY_ONLINE_STATE.equals(action)) {
                doActionForQueryOnlinState();
            } else {
                SFLogN.warn2(TAG, "receive action, but do nothing, action is " + action, "can do nothing for this action.");
            }
        }
    };

    private void doActionForOnlineStateChange(Intent intent) {
        try {
            boolean isOnline = intent.getBooleanExtra(KEY_IS_ONLINE, false);
            SFOnlineState currentOnlineState = queryState();

            boolean shouldChangeOnlineState = false;

            // A change is needed only when the peer reports online and the local state differs;
            // for example, a peer online while queryState returns ONLINE_STATE_OFFLINE (as it does
            // when auth is not OK) sets the flag, and a false or missing KEY_IS_ONLINE never does.
            if (isOnline && (currentOnlineState != SFOnlineState.ONLINE_STATE_ONLINE)) {
                shouldChangeOnlineState = true;
            }

            SFLogN.info(TAG, "doActionForOnlineStateChange call, isOnline: " + isOnline + "  currentOnlineState: " + currentOnlineState + "  shouldChangeOnlineState: " + shouldChangeOnlineState);

            if (shouldChangeOnlineState) {
                //检查是否重新初始化sdk并且上线
                SFSDKType sfSdkType = SFSDKType.valueOf(intent.getIntExtra(KEY_SFSDK_TYPE, SFSDKType.SDK_TYPE_UNKNOWN.intValue()));

                // The sender's SDK type, or SDK_TYPE_UNKNOWN when the extra is absent, goes to the
                // listener; when it returns true the listener has taken over reinit and going
                // online, and nothing more is done here.
                if (mSFSdkInitCheckListener != null && mSFSdkInitCheckListener.checkToReInitSDKAndOnline(sfSdkType)) {
                    //初始化+上线
                    SFLogN.info(TAG, "doActionForOnlineStateChange call, checkToReInitSDKAndOnline return true.");
                } else {
                    SFLogN.info(TAG, "doActionForOnlineStateChange call, will exec changeOnlineStateWithoutRequest.");
                    // Reached when no listener is set or it returns false.
                    changeOnlineStateWithoutRequest(SFOnlineState.ONLINE_STATE_ONLINE);
                }
            }

        } catch (Exception e) {
            // Also catches the RuntimeException from ensureNativePtr on a zero handle, so a
            // failure only logs and the receiver keeps working.
            SFLogN.warn2(TAG, "onReceive failed.", "changeOnlineStateWithoutRequest exception occured, msg:" + e.getMessage());
        }
    }

    private void doActionForQueryOnlinState() {
        try {
            // Only an online process replies; an offline one stays silent, so the querying process
            // hears only from online peers.
            SFOnlineState currentOnlineState = SFSecuritySDKFactory.getInstance().getSecuritySDK().getOnlineEntry().queryState();
            SFLogN.info(TAG, "doActionForQueryOnlinState call, will sendOnlineMsg for ACTION_QUERY_ONLINE_STATE, onlineState is " + currentOnlineState.toInit());
            //当前已经上线，就发送广播
            if (currentOnlineState == SFOnlineState.ONLINE_STATE_ONLINE) {
                sendOnlineMsg(true);
            }

        } catch (Exception e) {
            SFLogN.warn2(TAG, "onReceive failed.", "doActionForQueryOnlinState exception occured, msg:" + e.getMessage());
        }
    }

    private boolean isaTrustChannelProcess() {
        // aTrust 通道进程标志位
        return (SFSecuritySDKFactory.getInstance().getSecuritySDK().getFlags() & 0x400000) != 0;
    }


    private void registerOnlineMsgReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ONLINE_STATE_CHANGE);
        // Online messages carry CATEGORY_ONLINE_MSG, so this filter lists it; the query filter
        // below has none because query intents carry no category.
        filter.addCategory(CATEGORY_ONLINE_MSG);
        SFCommonReceiverManager.getInstance().registerReceiver(filter, mSFCommonReceiverListener);
        SFLogN.info(TAG, "registerOnlineMsgReceiver done");
    }

    private void registerQueryOnlineStateMsgReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_QUERY_ONLINE_STATE);
        SFCommonReceiverManager.getInstance().registerReceiver(filter, mSFCommonReceiverListener);
        SFLogN.info(TAG, "registerQueryOnlineStateMsgReceiver done");
    }

    /**
     * Both callers pass true, so messages sent from this class always report online.
     */
    private void sendOnlineMsg(boolean isOnline) {
        Context context = GarsadexCore.getContext();
        if (context != null) {
            SFLogN.info(TAG, "sendOnlineMsg call");
            Intent intent = new Intent();
            intent.setAction(ACTION_ONLINE_STATE_CHANGE);
            intent.addCategory(CATEGORY_ONLINE_MSG);
            intent.putExtra(KEY_IS_ONLINE, isOnline);
            intent.putExtra(KEY_SFSDK_TYPE, SFSecuritySDKFactory.getInstance().getSecuritySDK().getSdkType().intValue());
            intent.putExtra(KEY_PROCESS_NAME, ProcessCompat.getProcessName());
            intent.putExtra(KEY_PROCESS_ID, android.os.Process.myPid());
            // Restricts delivery to receivers in this app's own package.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            throw new NullPointerException("sendOnlineMsg context null");
        }
    }

    /**
     * Sends the state's toInit() value to native under the instance lock, shared with the other
     * synchronized methods.
     */
    synchronized public void changeOnlineState(SFOnlineState state) {
        ensureNativePtr();
        this.changeOnlineStateNative(mNativePtr, state.toInit());
    }

    native private void changeOnlineStateNative(long ptr, int state);

    synchronized public void changeOnlineStateWithoutRequest(SFOnlineState state) {
        ensureNativePtr();
        this.changeOnlineStateWithoutRequestNative(mNativePtr, state.toInit());
    }

    native private void changeOnlineStateWithoutRequestNative(long ptr, int state);

    synchronized public Map<String, String> getOnlineInfo() {
        ensureNativePtr();
        return this.getOnlineInfoNative(mNativePtr);
    }

    native private Map<String, String> getOnlineInfoNative(long ptr);

    /**
     * ensureNativePtr runs first, so a zero handle throws even when not authenticated; after that,
     * failed auth returns ONLINE_STATE_OFFLINE without calling native.
     */
    synchronized public SFOnlineState queryState() {
        ensureNativePtr();

        boolean isAuthOK = SFSecuritySDKFactory.getInstance().getSecuritySDK().getAuthEntry().isAuthOk();
        if (!isAuthOK) {
            SFLogN.info(TAG, "current is not auth ok, return offline.");
            return SFOnlineState.ONLINE_STATE_OFFLINE;
        }
        int state = this.queryStateNative(mNativePtr);
        return SFOnlineState.valueOfInt(state);
    }

    native private int queryStateNative(long ptr);

    /**
     * Carries no category and no online flag; each other process that is online answers with a
     * message handled by doActionForOnlineStateChange.
     */
    public void sendQueryOnlineStateMsg() {
        Context context = GarsadexCore.getContext();
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_QUERY_ONLINE_STATE);
            intent.putExtra(KEY_PROCESS_NAME, ProcessCompat.getProcessName());
            intent.putExtra(KEY_PROCESS_ID, android.os.Process.myPid());
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            SFLogN.info(TAG, "sendQueryOnlineStateMsg call");
        } else {
            throw new NullPointerException("sendQueryOnlineStateMsg context null");
        }
    }

    synchronized public void setAutoOnlineEnable(boolean isEnable) {
        ensureNativePtr();
        this.setAutoOnlineEnableNative(mNativePtr, isEnable);
    }

    native private void setAutoOnlineEnableNative(long ptr, boolean isEnable);

    /**
     * Shared guard whose message points to missing or failed initialization.
     */
    private void ensureNativePtr() {
        if (mNativePtr == 0L) {
            throw new RuntimeException("native引用为空! 可能原因\n1.您未初始化(请初始化)\n2.初始化失败(检查初始化时传入参数是否正确)");
        }
    }
}
