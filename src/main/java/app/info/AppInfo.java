/*
 * Plain data holder for app and device identity values such as name, version, signature and device
 * identifiers. Every field is public and mutable, and the constructor starts each String as empty
 * and each number or flag at zero or false, so a fresh instance holds no nulls.
 */
package app.info;

public final class AppInfo implements Cloneable {
    public String sAppName;
    public String sTime;
    public String sQua2;
    public String sLc;
    public String sGuid;
    public String sImei;
    public String sImsi;
    public String sMac;
    public String sMetaData;
    public int sVersionCode;
    public String sCpu;
    public long iPv;
    public int iCoreType;
    public boolean bIsSandboxMode;
    public String sAppVersionName;
    public String sAppSignature;
    public String sAndroidID;
    public long sWifiConnectedTime;
    public int localCoreVersion;

    /**
     * Empty strings rather than null let callers read, compare or concatenate any field before it
     * has been filled in.
     */
    public AppInfo() {
        this.sAppName = "";
        this.sTime = "";
        this.sQua2 = "";
        this.sLc = "";
        this.sGuid = "";
        this.sImei = "";
        this.sImsi = "";
        this.sMac = "";
        this.sMetaData = "";
        this.sVersionCode = 0;
        this.sCpu = "";
        this.iPv = 0L;
        this.iCoreType = 0;
        this.bIsSandboxMode = false;
        this.sAppVersionName = "";
        this.sAppSignature = "";
        this.sAndroidID = "";
        this.sWifiConnectedTime = 0L;
        this.localCoreVersion = 0;
    }
}
