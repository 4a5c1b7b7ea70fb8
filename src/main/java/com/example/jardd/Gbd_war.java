package com.example.jardd;

//中转类
public class Gbd_war{
    /**
     * These statics are shared by all callers, and each holds only the output of the latest call
     * that sets it.
     */
    public static float wave_result=0.0f;
    public static float[] value=null;

    public static String getTmpReasonable(byte[] btTmp){
        return b.a(btTmp);
    }
    public static String	getTmpReasonable_EWG01P(byte[] btTmp){
        return b.b(btTmp);
    }
    public static String getSpeedReasonable(byte[] btSpeed){
        return b.c(btSpeed);
    }
    public static String getAccReasonable(byte[] btAcc){
        return b.d(btAcc);
    }
    public static String getDisReasonable(byte[] btDis) {
        return b.e(btDis);
    }
    public static String getRev(byte[] btRev){
        return b.f(btRev);
    }
    public static int[]	getIntsWaveVal(byte[] detalArr){
        return b.g(detalArr);
    }
    public static float[]  getWaveVal(String btDate,byte[] ystr){
        // wave_result is taken before the wave is computed; keep this order.
        wave_result=b.a();
        return b.a(btDate,ystr);
    }
    public static float[] getWaveVal_EWG01P(String btDate,byte[] ystr){
        float[] waveVal = b.b(btDate,ystr);
        // value is taken after b.b(btDate, ystr), unlike wave_result in getWaveVal; keep this
        // order.
        value=b.b();
        return waveVal;
    }

    public static String getDecimalone(String value){
        return b.a(value);
    }
    public	static float[] getFloatsWaveVal(String thNode, int nNodes, float	waveZero, int[]	dSeries){
        return b.a(thNode,nNodes,waveZero,dSeries);
    }
}
