package tordalio.service.android.drivers;

/**
 * Decodes button presses ("." short, "-" long) as international Morse code into one lower-case
 * letter, or "" for a sequence that is no letter.
 */
public class MorseDecryptor {
    private static final String[] CODES = {
            ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--",
            "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--.."
    };
    private final String marks;

    public MorseDecryptor(String marks) {
        this.marks = marks;
    }

    public String decrypt() {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(marks)) {
                return String.valueOf((char) ('a' + i));
            }
        }
        return "";
    }
}
