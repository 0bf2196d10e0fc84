/*
 * Holds collected device facts in one process-wide instance. setInstance must install it before
 * getInstance is used, and until then getInstance returns null. Every field is written through a
 * setter. Only IMEI, machine id and package name have getters here, and those are the three values
 * PayEntry reads into the order request.
 */
package com.garvira.pay.model;

/**
 * 采集到的设备信息.
 */
public class DeviceInfoModel {

    private static DeviceInfoModel instance;

    private String terminalFlowNo;
    private String imei;
    private String imsi;
    private String machineId;
    private String macAddress;
    private String deviceCodeInfo;
    private String emulatorMatchedFeatures;
    private String rootMatchedFeatures;
    private String wifiName;
    private String currentSsid;
    private String lbsInfo;
    private String packName;
    private String checkSum;
    private String ipAddress;
    private String macList;
    private String macInfo;
    private String deviceSn;

    /**
     * There is no lazy creation: this returns whatever was last set, possibly null.
     */
    public static DeviceInfoModel getInstance() {
        return instance;
    }

    /**
     * Replaces the shared instance for all later readers, and passing null clears it.
     */
    public static void setInstance(DeviceInfoModel model) {
        instance = model;
    }

    public String getImei() {
        return imei;
    }

    public String getMachineId() {
        return machineId;
    }

    public String getPackName() {
        return packName;
    }

    public void setTerminalFlowNo(String terminalFlowNo) {
        this.terminalFlowNo = terminalFlowNo;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setDeviceCodeInfo(String deviceCodeInfo) {
        this.deviceCodeInfo = deviceCodeInfo;
    }

    public void setEmulatorMatchedFeatures(String emulatorMatchedFeatures) {
        this.emulatorMatchedFeatures = emulatorMatchedFeatures;
    }

    public void setRootMatchedFeatures(String rootMatchedFeatures) {
        this.rootMatchedFeatures = rootMatchedFeatures;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public void setCurrentSsid(String currentSsid) {
        this.currentSsid = currentSsid;
    }

    public void setLbsInfo(String lbsInfo) {
        this.lbsInfo = lbsInfo;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMacList(String macList) {
        this.macList = macList;
    }

    public void setMacInfo(String macInfo) {
        this.macInfo = macInfo;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }
}
