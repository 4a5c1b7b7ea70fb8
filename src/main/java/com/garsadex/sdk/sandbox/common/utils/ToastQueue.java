package com.garsadex.sdk.sandbox.common.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Shows queued toasts one after another on a background thread, pausing duration ms after each
 * one.
 */
public class ToastQueue
{
    private static ToastQueue instance = null;
    private volatile LinkedBlockingDeque<Toast> toastQueue = new LinkedBlockingDeque<Toast>();
    private long duration = 2000L;
    private volatile Thread thread;
    private volatile boolean running = false;

    private ToastQueue()
    {
    }

    /**
     * Allows only one display thread at a time; the check is synchronized so two callers cannot
     * both start one. The thread clears thread and running when the queue drains, so the next
     * enqueue starts a new one, and then looks at the queue once more for a toast enqueued while
     * it was stopping.
     */
    private synchronized void startDisplayThread() {
        if(running || thread != null){
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                running = true;
                while (toastQueue.size() > 0) {
                    if (toastQueue.size() > 0) {
                        final Toast toast = toastQueue.pop();
                        toast.show();
                    }
                    try {
                        Thread.sleep(duration);
                    } catch (Exception e) {
                        //ignore
                    }
                }
                thread = null;
                running = false;
                if (toastQueue.size() > 0) {
                    startDisplayThread();
                }
            }
        });
        thread.start();
    }

    public static ToastQueue getInstance()
    {
        if (instance == null) {
            synchronized (ToastQueue.class) {
                if (instance == null) {
                    instance = new ToastQueue();
                }
            }
        }
        return instance;
    }

    public void show(Context context, String content, long duration)
    {
        // LENGTH_SHORT fixes how long each toast is on screen. The duration argument only sets the
        // gap between toasts.
        final Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        // The gap is shared. The latest call sets the pause for every toast shown after it.
        this.duration = duration;
        enqueue(toast);
    }

    private void enqueue(Toast toast) {
        toastQueue.add(toast);
        startDisplayThread();
    }
}
