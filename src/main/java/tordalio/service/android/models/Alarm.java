/*
 * Holds one alarm record as plain values: an id, an owning user id, a time kept as text, and int
 * repeat and enabled values tied to a DUUID. The constructor sets every field, and only the
 * enabled value can be changed afterwards.
 */
package tordalio.service.android.models;

public class Alarm {

    private long ALARM_ID;
    private int     USER_ID;
    private String  ALARM_TIME;
    private int REPEAT;
    /**
     * ENABLED is an int rather than a boolean, and setEnabled stores whatever int it gets without
     * checking its range.
     */
    private int ENABLED;
    private String DUUID;

    public Alarm(long id,int userId,String time, int repeat, int enabled, String duuid){
        this.ALARM_ID = id;
        this.USER_ID = userId;
        this.ALARM_TIME = time;
        this.REPEAT = repeat;
        this.ENABLED = enabled;
        this.DUUID = duuid;
    }

    public void setEnabled(int enabled) {
        this.ENABLED = enabled;
    }


    public int getUserId() {
        return USER_ID;
    }

    public String getDUUID() {
        return DUUID;
    }

    public int getEnabled() {
        return ENABLED;
    }

    public int getRepeat() {
        return REPEAT;
    }

    public String getAlarmTime() {
        return ALARM_TIME;
    }
    public long getAlarmId() {
        return ALARM_ID;
    }
}
