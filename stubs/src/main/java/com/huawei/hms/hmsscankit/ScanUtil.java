/*
 * Stand-in for the HMS scan kit's ScanUtil (com.huawei.hms:scan, not served). The camera is a device:
 * here it is the picture file that the system property camera.picture names. startScan opens the
 * stand-in scan screen (ScanKitActivity) for a result; decode finds in the camera's picture, with
 * ZXing, the codes of the scan types a mask allows.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ScanUtil {
    /** The system property naming the picture file the camera sees. */
    public static final String CAMERA = "camera.picture";

    /** ZXing's format for each of HmsScan's 13 type bits, lowest bit first. */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODABAR};

    static final int ALL_TYPES = (1 << FORMATS.length) - 1;

    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent(activity, ScanKitActivity.class);
        intent.putExtra(ScanKitActivity.TYPES, options == null ? ALL_TYPES : options.mode);
        activity.startActivityForResult(intent, requestCode);
    }

    /** What the camera sees now, or null when it sees no readable picture. */
    static BufferedImage picture() {
        String path = System.getProperty(CAMERA);
        try {
            return path == null ? null : ImageIO.read(new File(path));
        } catch (IOException e) {
            return null;
        }
    }

    static HmsScan[] decode(BufferedImage picture, int types) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if ((types & (1 << i)) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        if (formats.isEmpty()) {
            return new HmsScan[0];
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(picture)));
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
            HmsScan[] scans = new HmsScan[results.length];
            for (int i = 0; i < results.length; i++) {
                scans[i] = new HmsScan(results[i].getText());
            }
            return scans;
        } catch (NotFoundException e) {
            return new HmsScan[0];
        }
    }

    /** Whether the picture is dark: its mean luminance is under a quarter of full white. */
    static boolean dark(BufferedImage picture) {
        long sum = 0;
        byte[] luminance = new BufferedImageLuminanceSource(picture).getMatrix();
        for (byte b : luminance) {
            sum += b & 0xff;
        }
        return sum < luminance.length * 64L;
    }
}
