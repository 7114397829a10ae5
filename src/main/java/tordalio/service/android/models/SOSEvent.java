/*
 * Carries three strings (entity, type and text) set once in the constructor; there are no setters,
 * and the entity is read through getEnitity.
 */
package tordalio.service.android.models;

public class SOSEvent {

    private String enitity;
    private String type;
    private String text;

    public SOSEvent(String entity, String type, String text) {
        this.enitity = entity;
        this.type = type;
        this.text = text;
    }

    public String getEnitity() {
        return this.enitity;
    }

    public String getType() {
        return this.type;
    }

    public String getText() {
        return this.text;
    }
}
