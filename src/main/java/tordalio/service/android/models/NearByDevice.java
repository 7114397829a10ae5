/*
 * Pairs a DUUID with a boolean ENABLED value; the DUUID is fixed after construction, while ENABLED
 * can be changed through setENABLED.
 */
package tordalio.service.android.models;

public class NearByDevice {
    private String DUUID;
    private boolean ENABLED;

    public NearByDevice(String duuid, boolean value) {
        this.DUUID = duuid;
        this.ENABLED = value;
    }

    public String getDUUID() {
        return this.DUUID;
    }
    public boolean getENABLED(){
        return this.ENABLED;
    }

    public void setENABLED(boolean ENABLED) {
        this.ENABLED = ENABLED;
    }
}
