package com.norveto.ppscale.vo;

import com.dornenex.ppbase.vo.PPFoodScaleState;
import com.dornenex.ppbase.vo.PPUnitType;

/** A kitchen-scale reading: live weight with its state, or a history record with its food. */
public class LFFoodScaleGeneral {
    public double lfWeightKg;
    public PPUnitType unit;
    public PPFoodScaleState scaleState;
    /** 0 when the weight is zero, 1 otherwise. */
    public int thanZero;
    public int foodNumber;
    public PPKorreFoodInfo foodInfo;
    /** Record time in ms. */
    public long timeStamp;

    public double getLfWeightKg() {
        return lfWeightKg;
    }

    public void setLfWeightKg(double lfWeightKg) {
        this.lfWeightKg = lfWeightKg;
    }

    public PPUnitType getUnit() {
        return unit;
    }

    public void setUnit(PPUnitType unit) {
        this.unit = unit;
    }

    public PPFoodScaleState getScaleState() {
        return scaleState;
    }

    public void setScaleState(PPFoodScaleState scaleState) {
        this.scaleState = scaleState;
    }

    public void setThanZero(int thanZero) {
        this.thanZero = thanZero;
    }

    public void setFoodNumber(int foodNumber) {
        this.foodNumber = foodNumber;
    }
}
