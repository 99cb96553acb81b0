package com.garlarex.location.mwmapplib.model;

import java.io.Serializable;

/**
 * Serializable holder of mcc, mnc, bssid, device and SIM identifiers and OS version, all as plain
 * strings. The fixed serialVersionUID keeps earlier serialized forms readable while fields stay
 * compatible.
 */
public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = -6021875335167508067L;
    private String mcc;
    private String mnc;
    private String bssid;
    private String deviceId;
    private String deviceType;
    private String imsi;
    private String imei;
    private String simSerial;
    private String osVersion;

    /**
     * Every field starts null, and no setter checks its argument.
     */
    public DeviceInfo() {
        super();

    }

    /**
     * @return the mcc
     */
    public String getMcc() {
        return mcc;
    }

    /**
     * @param mcc the mcc to set
     */
    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    /**
     * @return the mnc
     */
    public String getMnc() {
        return mnc;
    }

    /**
     * @param mnc the mnc to set
     */
    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    /**
     * @return the bssid
     */
    public String getBssid() {
        return bssid;
    }

    /**
     * @param bssid the bssid to set
     */
    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    /**
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @return the deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * @param deviceType the deviceType to set
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * @return the imsi
     */
    public String getImsi() {
        return imsi;
    }

    /**
     * @param imsi the imsi to set
     */
    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSimSerial() {
        return simSerial;
    }

    public void setSimSerial(String simSerial) {
        this.simSerial = simSerial;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    @Override
    public String toString() {
        // simSerial and osVersion are left out of this output, while imsi and imei are printed.
        return "DeviceInfo [mcc=" + mcc + ", mnc=" + mnc + ", bssid=" + bssid + ", deviceid=" + deviceId + ", devicetype=" + deviceType + ", imsi="
                + imsi + ", imei=" + imei + "]";
    }

}
