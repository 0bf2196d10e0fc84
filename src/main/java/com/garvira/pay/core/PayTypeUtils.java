/*
 * Decides which pay-type code the SDK uses and gathers device data for the session. A pay type set
 * in EncodedConfig.settings always wins. Otherwise the choice comes from the channel's map of
 * supported codes ("2", "3", "D", "M", "N") and, in resolvePayType, from a support flag.
 * isDebitOnly and isMobileOnly apply the same precedence and are reused by selectPayType and
 * PayProductRequest. collectDeviceInfo copies every DeviceInfo reading into a new DeviceInfoModel,
 * with empty or fixed fallback strings, and installs it as the shared instance.
 */
package com.garvira.pay.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.garvira.pay.config.EncodedConfig;
import com.garvira.pay.model.DeviceInfoModel;
import com.garvira.pay.model.PayTypeInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据渠道选项选择当前渠道支付方式下支持的支付工具种类.
 */
public class PayTypeUtils {

    /**
     * 确定当前支付方式.
     *
     * @param payTypeInfo 渠道支持的支付方式
     */
    public static String selectPayType(Map<String, PayTypeInfo> payTypeInfo) {

        // Debit-only is tested before mobile-only, and "2" is the default. With no release pay
        // type the map must be non-null, since isDebitOnly calls containsKey on it.
        if (PayTypeUtils.isDebitOnly(payTypeInfo)) {
            return "D";
        } else if (PayTypeUtils.isMobileOnly(payTypeInfo)) {
            return "M";
        }

        return "2";
    }

    /**
     * 确定当前支付方式.
     *
     * @param payTypeInfo 渠道支持的支付方式
     * @param supportFlag 支持标志
     */
    public static String resolvePayType(Map<String, PayTypeInfo> payTypeInfo, String supportFlag) {

        // "2" is the result whenever nothing else matches, including a null or empty map with no
        // release setting.
        String payType = "2";

        // 由Release版指定
        String releasePayType = EncodedConfig.settings.getPayType();
        // The flag only adjusts a release setting: "1" moves 2 to 3 and M to N, and "0" moves 3 to
        // 2 and N to M. For example, release "2" with flag "1" gives "3", while release "D" is
        // returned unchanged.
        if (!TextUtils.isEmpty(releasePayType)) {
            payType = releasePayType;

            if ("2".equals(payType) && "1".equals(supportFlag)) {
                payType = "3";

            } else if ("3".equals(payType) && "0".equals(supportFlag)) {
                payType = "2";

            } else if ("M".equals(payType) && "1".equals(supportFlag)) {
                payType = "N";

            } else if ("N".equals(payType) && "0".equals(supportFlag)) {
                payType = "M";
            }
        } else if (payTypeInfo != null && payTypeInfo.size() != 0) {
            if (!TextUtils.isEmpty(supportFlag)) {
                // Branch order sets priority. For example, flag "0" with the map {D, M} skips the
                // first two branches, passes the debit-only test and gives "D" before "M" is
                // tried. An empty flag leaves "2".
                if (payTypeInfo.containsKey("3") && "1".equals(supportFlag)) {
                    payType = "3";
                } else if (payTypeInfo.containsKey("2") && "0".equals(supportFlag)) {
                    payType = "2";
                } else if (PayTypeUtils.isDebitOnly(payTypeInfo)) {
                    // 纯借记卡支付
                    payType = "D";
                } else if (payTypeInfo.containsKey("N") && "1".equals(supportFlag)) {
                    payType = "N";
                } else if (payTypeInfo.containsKey("M") && "0".equals(supportFlag)) {
                    payType = "M";
                }
            }
        }

        return payType;
    }

    /**
     * 将String类型的json转换为json.
     *
     * @param strJson 待转化的String类型json
     * @return 转化后的json
     */
    public static JSONObject parseJsonObject(String strJson) {
        // Returns null for empty input or for text that is not a JSON object, so callers must
        // check for null.
        JSONObject json = null;
        if (!TextUtils.isEmpty(strJson)) {
            try {
                json = new JSONObject(strJson);
            } catch (JSONException e) {
                // 此e不需要捕获
            }
        }
        return json;
    }

    /**
     * True on API level 11 and above.
     */
    public static boolean hasModernSdk() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Only reports whether READ_PHONE_STATE is already granted; it never requests it.
     */
    public static boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Matches exactly API level 24, not later releases.
     */
    public static boolean isAndroidNougat() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N;
    }

    public static void collectDeviceInfo(Context context) {

        // The model is filled completely before setInstance publishes it at the end.
        DeviceInfoModel mModel = new DeviceInfoModel();
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

        String terminalFlowNo = deviceInfo.getTerminalFlowNo();
        terminalFlowNo = TextUtils.isEmpty(terminalFlowNo) ? "" : terminalFlowNo;
        mModel.setTerminalFlowNo(terminalFlowNo);

        String flagImei = deviceInfo.getImei();
        // Missing IMEI, machine id and checksum get fixed marker strings; every other text field
        // falls back to an empty string.
        flagImei = TextUtils.isEmpty(flagImei) ? "imeiunknown" : flagImei;
        mModel.setImei(flagImei);

        String flagImsi = deviceInfo.getImsi();
        flagImsi = TextUtils.isEmpty(flagImsi) ? "" : flagImsi;
        mModel.setImsi(flagImsi);

        // Dashes are removed before the empty check, so an id made only of dashes also becomes the
        // marker. getMachineId must not return null, because replaceAll is called on it directly.
        String flagMachineId = deviceInfo.getMachineId().replaceAll("-", "");
        flagMachineId = TextUtils.isEmpty(flagMachineId) ? "machineidunknown" : flagMachineId;
        mModel.setMachineId(flagMachineId);

        String flagMacAddress = deviceInfo.getMacAddress();
        flagMacAddress = TextUtils.isEmpty(flagMacAddress) ? "" : flagMacAddress;
        mModel.setMacAddress(flagMacAddress);

        String deviceCodeInfo = deviceInfo.getDeviceCodeInfo();
        deviceCodeInfo = TextUtils.isEmpty(deviceCodeInfo) ? "" : deviceCodeInfo;
        mModel.setDeviceCodeInfo(deviceCodeInfo);

        String emulatorMatchedFeatures = deviceInfo.getEmulatorMatchedFeatures();
        emulatorMatchedFeatures = TextUtils.isEmpty(emulatorMatchedFeatures) ? "" : emulatorMatchedFeatures;
        mModel.setEmulatorMatchedFeatures(emulatorMatchedFeatures);

        String rootMatchedFeatures = deviceInfo.getRootMatchedFeatures();
        rootMatchedFeatures = TextUtils.isEmpty(rootMatchedFeatures) ? "" : rootMatchedFeatures;
        mModel.setRootMatchedFeatures(rootMatchedFeatures);

        String wifiName = deviceInfo.getWifiName();
        wifiName = TextUtils.isEmpty(wifiName) ? "" : wifiName;
        mModel.setWifiName(wifiName);

        String currentSsid = deviceInfo.getCurrentSsid();
        currentSsid = TextUtils.isEmpty(currentSsid) ? "" : currentSsid;
        mModel.setCurrentSsid(currentSsid);

        // Location info and the MAC list are passed through unchanged, with no empty-value
        // fallback.
        mModel.setLbsInfo(deviceInfo.getLbsInfo());

        String flagPackName = deviceInfo.getPackName();
        flagPackName = TextUtils.isEmpty(flagPackName) ? "" : flagPackName;
        mModel.setPackName(flagPackName);

        String flagCheckSum = deviceInfo.getCheckSum();
        flagCheckSum = TextUtils.isEmpty(flagCheckSum) ? "packageunknown" : flagCheckSum;
        mModel.setCheckSum(flagCheckSum);
        
        String ipAddress=deviceInfo.getIpAddress();
        ipAddress = TextUtils.isEmpty(ipAddress) ? "" : ipAddress;
        mModel.setIpAddress(ipAddress);
        
        mModel.setMacList(deviceInfo.getMacList());

        String macInfo = deviceInfo.getMacInfo();
        macInfo = TextUtils.isEmpty(macInfo) ? "" : macInfo;
        mModel.setMacInfo(macInfo);

        String deviceSn = deviceInfo.getDeviceSn();
        deviceSn = TextUtils.isEmpty(deviceSn) ? "" : deviceSn;
        mModel.setDeviceSn(deviceSn);

        DeviceInfoModel.setInstance(mModel);
    }

    public static boolean isDebitOnly(Map<String, PayTypeInfo> payTypeInfo) {
        // With a release pay type set, only "D" counts. Otherwise the map must hold "D" and
        // neither "3" nor "2"; extra "M" or "N" entries don't matter, so {D, M} is debit-only and
        // {D, 2} is not.
        String releasePayType = EncodedConfig.settings.getPayType();
        boolean releaseFlag = !TextUtils.isEmpty(releasePayType);
        if (releaseFlag) {
            return "D".equals(releasePayType);
        } else {
            return payTypeInfo.containsKey("D") && !payTypeInfo.containsKey("3") && !payTypeInfo
                    .containsKey("2");
        }
    }

    public static boolean isMobileOnly(Map<String, PayTypeInfo> payTypeInfo) {

        // With a release setting, "M" or "N" counts. Otherwise the map needs "M" or "N" and none
        // of "3", "2" or "D"; e.g. {M, N} is true and {M, D} is false.
        String releasePayType = EncodedConfig.settings.getPayType();
        boolean releaseFlag = !TextUtils.isEmpty(releasePayType);

        if (releaseFlag) {
            return "M".equals(releasePayType) || "N".equals(releasePayType);
        } else {
            return (payTypeInfo.containsKey("M") || payTypeInfo.containsKey("N")) && !payTypeInfo
                    .containsKey("3") && !payTypeInfo.containsKey("2") &&
                    !payTypeInfo.containsKey("D");
        }
    }

}
