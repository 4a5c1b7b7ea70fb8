package com.cyvenor.cyvenor_huaweiscan;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.huawei.hms.hmsscankit.ScanUtil;

import java.io.File;

/** Plays the camera for the scan tests: a picture of a code drawn by ZXing's writer, which the camera stand-in then sees. */
public final class Camera {
    private Camera() {
    }

    public static void sees(String text, BarcodeFormat format) throws Exception {
        File picture = File.createTempFile("camera", ".png");
        picture.deleteOnExit();
        int height = format == BarcodeFormat.QR_CODE ? 200 : 100;
        MatrixToImageWriter.writeToPath(new MultiFormatWriter().encode(text, format, 300, height), "png", picture.toPath());
        System.setProperty(ScanUtil.CAMERA, picture.getPath());
    }

    public static void off() {
        System.clearProperty(ScanUtil.CAMERA);
    }
}
