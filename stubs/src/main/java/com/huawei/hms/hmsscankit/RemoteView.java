/*
 * Stand-in for the HMS scan kit's RemoteView (com.huawei.hms:scan, not served): the camera view. While
 * started it looks at the camera's picture (see ScanUtil) each frame, tells the light callback when the
 * torch control should show (a dark picture, or the torch on) and hands the codes of the types
 * setFormat allows to the result callback; unless scanning continuously it stops at the first hit.
 * The torch state is kept here. The stand-in decodes the whole picture, whatever the bounding box.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.huawei.hms.ml.scan.HmsScan;

import java.awt.image.BufferedImage;

public class RemoteView extends View {
    private static final long FRAME_MS = 200;

    private final int format;
    private final boolean continuously;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = this::frame;
    private OnResultCallback resultCallback;
    private OnLightVisibleCallBack lightCallback;
    private boolean light;
    private boolean lightVisible;

    RemoteView(Context context, int format, boolean continuously) {
        super(context);
        this.format = format;
        this.continuously = continuously;
    }

    public void setOnResultCallback(OnResultCallback callback) {
        resultCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
        lightCallback = callback;
    }

    public void switchLight() {
        light = !light;
    }

    public boolean getLightStatus() {
        return light;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        handler.post(frame);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        handler.removeCallbacks(frame);
    }

    public void onDestroy() {
        handler.removeCallbacks(frame);
    }

    private void frame() {
        BufferedImage picture = ScanUtil.picture();
        boolean visible = light || (picture != null && ScanUtil.dark(picture));
        if (visible != lightVisible && lightCallback != null) {
            lightVisible = visible;
            lightCallback.onVisibleChanged(visible);
        }
        HmsScan[] found = picture == null ? new HmsScan[0] : ScanUtil.decode(picture, format);
        if (found.length > 0 && resultCallback != null) {
            resultCallback.onResult(found);
            if (!continuously) {
                return;
            }
        }
        handler.postDelayed(frame, FRAME_MS);
    }

    public static class Builder {
        private Activity context;
        private int format = ScanUtil.ALL_TYPES;
        private boolean continuously = true;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setBoundingBox(Rect rect) {
            return this;
        }

        public Builder setContinuouslyScan(boolean continuously) {
            this.continuously = continuously;
            return this;
        }

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, format, continuously);
        }
    }
}
