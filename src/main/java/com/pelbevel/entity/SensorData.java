package com.pelbevel.entity;

import com.example.jardd.DataDecoderRelay;

/**
 * One reply of the sensor; its values are decoded through DataDecoderRelay when they are read.
 */
public class SensorData {
    private final byte[] reply;
    private final String collectionType;
    private final boolean ewg01p;
    private final String ele;

    public SensorData(byte[] reply, String collectionType, boolean ewg01p, String ele) {
        this.reply = reply;
        this.collectionType = collectionType;
        this.ewg01p = ewg01p;
        this.ele = ele;
    }

    public TmpData getTmpData() {
        return new TmpData();
    }

    public RevData getRevData() {
        return new RevData();
    }

    public VibData getVibData() {
        return new VibData();
    }

    public VibWaveData getVibWaveData() {
        return new VibWaveData();
    }

    public class TmpData {
        public String getTmpValue() {
            return ewg01p ? DataDecoderRelay.getTmpReasonable_EWG01P(reply) : DataDecoderRelay.getTmpReasonable(reply);
        }

        /** The battery level stored when the sensor was connected. */
        public String getEle() {
            return ele;
        }
    }

    public class RevData {
        public String getRevValue() {
            return DataDecoderRelay.getRev(reply);
        }

        public String getEle() {
            return ele;
        }
    }

    /** A spectrum reply; each getter decodes the quantity that was asked for. */
    public class VibData {
        public String getAccValue() {
            return DataDecoderRelay.getAccReasonable(reply);
        }

        public String getSpeedValue() {
            return DataDecoderRelay.getSpeedReasonable(reply);
        }

        public String getDisValue() {
            return DataDecoderRelay.getDisReasonable(reply);
        }
    }

    /**
     * A whole waveform frame: an EWG01P frame gives acceleration, speed and displacement together,
     * another model's frame the one RMS value of the quantity that was asked for.
     */
    public class VibWaveData {
        private final float[] values;

        VibWaveData() {
            if (ewg01p) {
                DataDecoderRelay.getWaveVal_EWG01P(collectionType, reply);
                values = DataDecoderRelay.value;
            } else {
                DataDecoderRelay.getWaveVal(collectionType, reply);
                float result = DataDecoderRelay.wave_result;
                values = new float[]{result, result, result};
            }
        }

        public float getAccValue() {
            return values[0];
        }

        public float getSpeedValue() {
            return values[1];
        }

        public float getDisValue() {
            return values[2];
        }
    }
}
