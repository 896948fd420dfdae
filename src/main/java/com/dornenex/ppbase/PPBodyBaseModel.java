/*
 * Holds one measurement as the parsers build it: the device and user it belongs to, the raw weight
 * and its kilogram value, two impedance readings and the unit. Fields are public, and each setter
 * only assigns its field.
 */
package com.dornenex.ppbase;

import com.dornenex.ppbase.vo.PPUnitType;
import com.dornenex.ppbase.vo.PPUserModel;

/** One body measurement as the scale sends it (weight in 0.01 kg). */
public class PPBodyBaseModel {
    public PPDeviceModel deviceModel;
    public PPUserModel userModel;
    public int weight;
    /**
     * Kilograms, set by the parsers as weight / 100, e.g. 6850 gives 68.5; setWeight leaves it
     * unchanged.
     */
    public double ppWeightKg;
    public long impedance;
    /**
     * Impedance at 100 kHz, the second 4-byte impedance field in F3 frames and history records.
     */
    public long ppImpedance100EnCode;
    public PPUnitType unit;

    public void setDeviceModel(PPDeviceModel deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setUserModel(PPUserModel userModel) {
        this.userModel = userModel;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setImpedance(long impedance) {
        this.impedance = impedance;
    }

    public void setPpImpedance100EnCode(long ppImpedance100EnCode) {
        this.ppImpedance100EnCode = ppImpedance100EnCode;
    }

    public void setUnit(PPUnitType unit) {
        this.unit = unit;
    }
}
