/*
 * Immutable name and value pair, both strings, each kept exactly as given.
 */
package tordalio.service.android.models;

public class Setting {
    private String name;
    private String value;

    public Setting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
