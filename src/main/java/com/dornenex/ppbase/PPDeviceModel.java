/*
 * Describes one scale: its MAC and name, given to the constructor, then link settings such as MTU
 * and auth need, its protocol, accuracy and calculation types, and version strings. ProtocolParser
 * reads the calculation type to size history records, and PPScaleHelper looks up per-model configs
 * by deviceSettingId.
 */
package com.dornenex.ppbase;

public class PPDeviceModel {
    public String deviceMac;
    public String deviceName;
    /** Payload bytes per packet; ByteUtil.subAccordToMTU splits frames by it. */
    public int mtu = 20;
    public boolean needAuth;
    public int deviceSettingId;
    public int deviceFuncType;
    public int devicePower;
    public PPScaleDefine.PPDeviceProtocolType deviceProtocolType;
    public PPScaleDefine.PPDeviceAccuracyType deviceAccuracyType;
    /**
     * When this is null, ProtocolParser treats the scale as not 8-electrode and reads 20-byte
     * history records.
     */
    public PPScaleDefine.PPDeviceCalcuteType deviceCalcuteType;
    public String calculateVersion;
    public String modelNumber;
    public String serialNumber;
    public String firmwareVersion;
    public String hardwareVersion;
    public String softwareVersion;

    public PPDeviceModel(String deviceMac, String deviceName) {
        this.deviceMac = deviceMac;
        this.deviceName = deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public int getDeviceSettingId() {
        return deviceSettingId;
    }

    public PPScaleDefine.PPDeviceAccuracyType getDeviceAccuracyType() {
        return deviceAccuracyType;
    }

    public PPScaleDefine.PPDeviceCalcuteType getDeviceCalcuteType() {
        return deviceCalcuteType;
    }

    public void setCalculateVersion(String calculateVersion) {
        this.calculateVersion = calculateVersion;
    }
}
