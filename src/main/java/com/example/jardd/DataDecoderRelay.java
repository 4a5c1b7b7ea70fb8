/*
 * Passes each call straight to a DataDecoder method under another name and returns its result
 * unchanged. The two wave getters also store a DataDecoder value in public static fields, so the
 * latest side result can be read afterwards by any caller.
 */
package com.example.jardd;

//中转类
public class DataDecoderRelay{
    /**
     * Read from DataDecoder.getRmsValue() before decodeRmsValues runs in getWaveVal, so it holds
     * the value DataDecoder had before this call's data was decoded.
     */
    public static float wave_result=0.0f;
    /**
     * Starts null and is replaced with DataDecoder.getLastFrame() on each getWaveVal_EWG01P call.
     */
    public static float[] value=null;

    public static String getTmpReasonable(byte[] btTmp){
        return DataDecoder.formatSignedValue(btTmp);
    }
    public static String	getTmpReasonable_EWG01P(byte[] btTmp){
        return DataDecoder.formatDecimalValue(btTmp);
    }
    public static String getSpeedReasonable(byte[] btSpeed){
        return DataDecoder.formatSpeedValue(btSpeed);
    }
    public static String getAccReasonable(byte[] btAcc){
        return DataDecoder.formatAccValue(btAcc);
    }
    public static String getDisReasonable(byte[] btDis) {
        return DataDecoder.parseDisValue(btDis);
    }
    public static String getRev(byte[] btRev){
        return DataDecoder.parseRevValue(btRev);
    }
    public static int[]	getIntsWaveVal(byte[] detalArr){
        return DataDecoder.parseSampleValues(detalArr);
    }
    public static float[]  getWaveVal(String waveType,byte[] data){
        wave_result=DataDecoder.getRmsValue();
        return DataDecoder.decodeRmsValues(waveType,data);
    }
    public static float[] getWaveVal_EWG01P(String waveType,byte[] data){
        float[] waveVal = DataDecoder.decodeFrameValues(waveType,data);
        // value is taken after DataDecoder.decodeFrameValues(waveType, data), unlike wave_result in getWaveVal; keep this
        // order.
        value=DataDecoder.getLastFrame();
        return waveVal;
    }

    public static String getDecimalone(String value){
        return DataDecoder.roundToOneDecimal(value);
    }
    public	static float[] getFloatsWaveVal(String waveType, int baseline, float	scale, int[]	samples){
        return DataDecoder.computeRmsValues(waveType,baseline,scale,samples);
    }
}
