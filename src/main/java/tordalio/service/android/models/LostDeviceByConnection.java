/*
 * Pairs a duuid with a mac as one mutable record; both values come from the constructor and either
 * can be replaced through its setter.
 */
package tordalio.service.android.models;

public class LostDeviceByConnection {
    private String duuid;
    private String mac;

    public LostDeviceByConnection(String duuid, String mac) {
        this.duuid = duuid;
        this.mac = mac;
    }

    public String getDuuid() {
        return duuid;
    }

    public String getMac() {
        return mac;
    }

    public void setDuuid(String duuid) {
        this.duuid = duuid;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
