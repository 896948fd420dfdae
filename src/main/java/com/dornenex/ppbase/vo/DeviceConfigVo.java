package com.dornenex.ppbase.vo;

/** Per-model settings, registered in PPScaleHelper by deviceSettingId. */
public class DeviceConfigVo {
    public AdvancedConfig advancedConfig;

    public AdvancedConfig getAdvancedConfig() {
        return advancedConfig;
    }

    /** Feature flags use 2 = supported. Lengths are bytes, canvas sizes pixels. */
    public static class AdvancedConfig {
        public int supportNickname;
        public int supportHistory;
        public int historicalDays;
        public int typeLen;
        public int typeCanvasWidth;
        public int typeCanvasHeight;
    }
}
