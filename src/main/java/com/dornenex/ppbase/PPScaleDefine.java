/*
 * Groups the enums that classify a scale: its protocol family, its weight accuracy and its body
 * calculation type.
 */
package com.dornenex.ppbase;

public class PPScaleDefine {

    public enum PPDeviceProtocolType {
        PPDeviceProtocolTypeBorre_A,
        PPDeviceProtocolTypeBorre_B,
        PPDeviceProtocolTypeBorre_C,
        PPDeviceProtocolTypeKorre,
        PPDeviceProtocolTypeLorre,
        PPDeviceProtocolTypeMorre
    }

    public enum PPDeviceAccuracyType {
        PPDeviceAccuracyTypePoint01G
    }

    /** Body calculation by electrode count; see PPScaleHelper.isCalcute8. */
    public enum PPDeviceCalcuteType {
        PPDeviceCalcuteTypeAlternate(1),
        /**
         * PPScaleHelper.isCalcute8 matches only this constant's type value 2; any other value,
         * null included, counts as not 8-electrode.
         */
        PPDeviceCalcuteTypeAlternate8(2);

        private final int type;

        PPDeviceCalcuteType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
