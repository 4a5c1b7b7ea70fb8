package com.example.jardd;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Converts raw binary sensor frames received from the device into numeric
 * values and strings.
 */
public class DataDecoder {

    /** Holds the last calculated RMS value for the current wave frame. */
    public static float rmsValue;

    /** Caches the numeric values decoded from the most recent all-wave frame. */
    public static float[] lastFrame = new float[4];

    /**
     * Returns the last calculated RMS value for wave data frames.
     */
    public static float getRmsValue() {
        return rmsValue;
    }

    /**
     * Formats a floating point string to one decimal place.
     */
    public static String roundToOneDecimal(String value) {
        float floatValue = Float.valueOf(value);
        DecimalFormat decimalFormat = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
        return String.valueOf(Float.valueOf(decimalFormat.format(floatValue)));
    }

    /**
     * Parses a signed value encoded as integer part plus decimal byte.
     */
    public static String formatSignedValue(byte[] data) {
        StringBuilder result = new StringBuilder();
        String sign = String.format("", data[7]);
        if (!sign.equals("0000")) {
            if (sign.equals("")) {
                result.append("-");
            } else {
                return "-";
            }
        }

        result.append(String.valueOf(Integer.parseInt(String.format("", data[8]), 16)));
        result.append(".");
        result.append(String.format("", Integer.parseInt(String.format("", data[9]), 16)));
        return roundToOneDecimal(result.toString());
    }

    /**
     * Scales sampled waveform data by the measurement type and stores the RMS value.
     * Expects raw samples, the type of measurement and the associated scaling factor.
     */
    public static float[] computeRmsValues(String waveType, int baseline, float scale, int[] samples) {
        float[] output = new float[samples.length];
        float accumulator = 0.0f;
        double mean;

        if (waveType == "COLLECTION_TYPE_ACCELERATION" || waveType == "COLLECTION_TYPE_ACCELERATION_WAVE"
                || waveType == "COLLECTION_TYPE_ACCELERATION_WAVE_ALL") {
            for (int i = 0; i < samples.length; i++) {
                output[i] = ((samples[i] - baseline) * scale) * 0.707f; // Apply scaling and calibration.
                accumulator += output[i] * output[i];
            }
            mean = 1.0 * accumulator / samples.length;
            mean = Math.sqrt(mean);
            rmsValue = (float) (mean / 0.707);
        } else if (waveType == "COLLECTION_TYPE_DISPLACEMENT" || waveType == "COLLECTION_TYPE_DISPLACEMENT_WAVE"
                || waveType == "COLLECTION_TYPE_DISPLACEMENT_WAVE_ALL") {
            for (int i = 0; i < samples.length; i++) {
                output[i] = ((samples[i] - baseline) * scale / 2) * 0.707f;
                accumulator += output[i] * output[i];
            }
            mean = 1.0 * accumulator / samples.length;
            mean = Math.sqrt(mean) * 2;
            rmsValue = (float) (mean / 0.707);
        } else if (waveType == "COLLECTION_TYPE_SPEED" || waveType == "COLLECTION_TYPE_SPEED_WAVE"
                || waveType == "COLLECTION_TYPE_SPEED_WAVE_ALL") {
            for (int i = 0; i < samples.length; i++) {
                output[i] = (samples[i] - baseline) * scale / 10;
                accumulator += output[i] * output[i];
            }
            mean = 1.0 * accumulator / samples.length;
            rmsValue = (float) Math.sqrt(mean);
        }
        return output;
    }

    /**
     * Extracts the calibration parameters from the binary payload
     * and calls {@link #computeRmsValues}, which returns the scaled samples.
     */
    public static float[] decodeRmsValues(String waveType, byte[] data) {
        int baseline = Integer.parseInt(String.format("", data[6]) + String.format("", data[5]), 16);
        int scaleCode = Integer.parseInt(String.format("", data[8]) + String.format("", data[7]), 16);
        float scale;
        if (waveType == "COLLECTION_TYPE_ACCELERATION" || waveType == "COLLECTION_TYPE_ACCELERATION_WAVE") {
            scale = (float) (scaleCode / 100000.0);
        } else if (waveType == "COLLECTION_TYPE_SPEED" || waveType == "COLLECTION_TYPE_SPEED_WAVE") {
            scale = (float) (scaleCode / 10000.0);
        } else if (waveType == "COLLECTION_TYPE_DISPLACEMENT" || waveType == "COLLECTION_TYPE_DISPLACEMENT_WAVE") {
            scale = (float) (scaleCode / 1000.0);
        } else {
            scale = 0.0f;
        }
        return computeRmsValues(waveType, baseline, scale, parseSampleValues(data));
    }

    /**
     * Formats a decimal sensor reading taken from bytes 7 to 9.
     */
    public static String formatDecimalValue(byte[] data) {
        String value = "";
        String sign = String.format("", data[7]);
        if (sign.equals("")) {
            value += Integer.parseInt(String.format("", data[8]), 16);
            sign = "-";
        } else if (sign.equals("")) {
            return "###";
        } else {
            value += Integer.parseInt(String.format("", data[7]) + String.format("", data[8]), 16);
            sign = "";
        }
        value += "." + String.format("", Integer.parseInt(String.format("", data[9]), 16));
        return roundToOneDecimal(sign + value);
    }

    /**
     * Returns the status values decoded from the most recent extended frame.
     */
    public static float[] getLastFrame() {
        return lastFrame;
    }

    /**
     * Decodes a multi-channel frame that contains waveform samples and status information.
     */
    public static float[] decodeFrameValues(String waveType, byte[] data) {
        float[] values = new float[4];

        int baseline = Integer.parseInt(String.format("", data[6]) + String.format("", data[5]), 16);
        int scaleCode = Integer.parseInt(String.format("", data[8]) + String.format("", data[7]), 16);
        int temperatureCode = Integer.parseInt(String.format("", data[10]) + String.format("", data[9]), 16);
        int auxCode = Integer.parseInt(String.format("", data[12]) + String.format("", data[11]), 16);
        int positionCode = Integer.parseInt(String.format("", data[14]) + String.format("", data[13]), 16);
        int sequenceCode = Integer.parseInt(String.format("", data[15]), 16);

        values[0] = temperatureCode / 100.0f;
        values[1] = auxCode / 100.0f;
        values[2] = positionCode / 10.0f;
        values[3] = sequenceCode;

        float scale;
        if (waveType == "COLLECTION_TYPE_ACCELERATION_WAVE_ALL" || waveType == "COLLECTION_TYPE_ACCELERATION") {
            scale = (float) (scaleCode / 100000.0);
        } else if (waveType == "COLLECTION_TYPE_SPEED_WAVE_ALL" || waveType == "COLLECTION_TYPE_SPEED") {
            scale = (float) (scaleCode / 10000.0);
        } else if (waveType == "COLLECTION_TYPE_DISPLACEMENT_WAVE_ALL" || waveType == "COLLECTION_TYPE_DISPLACEMENT") {
            scale = (float) (scaleCode / 1000.0);
        } else {
            scale = 0.0f;
        }

        float[] rms = computeRmsValues(waveType, baseline, scale, parseExtendedSamples(data));
        lastFrame = values;
        return rms;
    }

    /**
     * Formats the speed value in bytes 5 and 6 as a "whole.fraction" string.
     */
    public static String formatSpeedValue(byte[] data) {
        StringBuilder speed = new StringBuilder();
        speed.append(String.valueOf(Integer.parseInt(String.format("", data[5]), 16)));
        speed.append(".");
        speed.append(String.format("", Integer.parseInt(String.format("", data[6]), 16)));
        return speed.toString();
    }

    /**
     * Formats the acceleration value in bytes 5 and 6 as a "whole.fraction" string.
     */
    public static String formatAccValue(byte[] data) {
        StringBuilder acc = new StringBuilder();
        acc.append(String.valueOf(Integer.parseInt(String.format("", data[5]), 16)));
        acc.append(".");
        acc.append(String.format("", Integer.parseInt(String.format("", data[6]), 16)));
        return acc.toString();
    }

    /**
     * Reads the displacement value from bytes 5 and 6 of the frame.
     */
    public static String parseDisValue(byte[] data) {
        return String.valueOf(Integer.parseInt(String.format("", data[5]) + String.format("", data[6]), 16));
    }

    /**
     * Reads the rotation speed from bytes 5 and 6 of the frame.
     */
    public static String parseRevValue(byte[] data) {
        return String.valueOf(Integer.parseInt(String.format("", data[5]) + String.format("", data[6]), 16));
    }

    /**
     * Collects little-endian encoded waveform samples from the frame payload.
     */
    public static int[] parseSampleValues(byte[] data) {
        int count = (data.length - 13) / 2;
        int[] samples = new int[count];
        int offset = 12;
        for (int i = 0; i < samples.length; i++) {
            byte highByte = data[offset + 1];
            byte lowByte = data[offset];
            samples[i] = Integer.parseInt(String.format("", highByte) + String.format("", lowByte), 16);
            offset += 2;
        }
        return samples;
    }

    /**
     * Collects waveform samples for frames that include additional channel data.
     */
    public static int[] parseExtendedSamples(byte[] data) {
        int count = (data.length - 16) / 2;
        int[] samples = new int[count];
        int offset = 16;
        for (int i = 0; i < samples.length; i++) {
            byte highByte = data[offset + 1];
            byte lowByte = data[offset];
            samples[i] = Integer.parseInt(String.format("", highByte) + String.format("", lowByte), 16);
            offset += 2;
        }
        return samples;
    }
}
