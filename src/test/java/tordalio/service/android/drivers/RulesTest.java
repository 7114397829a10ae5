/*
 * Unit tests of the plain helpers: Morse decoding, date parsing, the Kalman smoothing steps and
 * the traffic formulas for distance, bearing and speed, each checked against hand-worked numbers.
 */
package tordalio.service.android.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.text.ParseException;

import tordalio.service.android.models.LocationFix;
import tordalio.service.android.service.calculations.TrafficCalculations;

/** The plain rules the jobs rest on. */
public class RulesTest {

    @Test
    public void morseMarksDecodeToOneLetter() {
        assertEquals("e", new MorseDecryptor(".").decrypt());
        assertEquals("i", new MorseDecryptor("..").decrypt());
        assertEquals("t", new MorseDecryptor("-").decrypt());
        assertEquals("n", new MorseDecryptor("-.").decrypt());
        assertEquals("a", new MorseDecryptor(".-").decrypt());
        assertEquals("z", new MorseDecryptor("--..").decrypt());
        // Six dots match no code, so the result is the empty string.
        assertEquals("no letter", "", new MorseDecryptor("......").decrypt());
        // An empty sequence matches no code either.
        assertEquals("", new MorseDecryptor("").decrypt());
    }

    @Test
    public void dateTextsOfTheServiceAndTheWebPartParse() throws ParseException {
        long instant = 1797502530000L; // 2026-12-17T10:15:30Z
        assertEquals(instant, DateUtils.parse("2026-12-17T10:15:30Z").getTime());
        // The +02:00 offset is subtracted, giving the same instant as 10:15:30Z.
        assertEquals(instant, DateUtils.parse("2026-12-17T12:15:30+02:00").getTime());
        // Milliseconds are kept, so .250 adds 250 ms.
        assertEquals(instant + 250, DateUtils.parse("2026-12-17T10:15:30.250+00:00").getTime());
        assertEquals(instant, DateUtils.parse("2026-12-17 10:15:30").getTime());
        // A bare date is read as midnight UTC, 10 h 15 min 30 s before the instant.
        assertEquals(instant - (10 * 3600 + 15 * 60 + 30) * 1000L, DateUtils.parse("2026-12-17").getTime());
        assertThrows(ParseException.class, () -> DateUtils.parse("17/12/2026"));
        // The whole text must be consumed, so trailing words make every pattern fail.
        assertThrows(ParseException.class, () -> DateUtils.parse("2026-12-17T10:15:30Z and more"));
        // Non-lenient parsing rejects month 13 instead of rolling it over into the next year.
        assertThrows(ParseException.class, () -> DateUtils.parse("2026-13-45"));
    }

    @Test
    public void kalmanFilterTakesTheFirstFixAndWeighsTheNextByAccuracy() {
        KalmanFilter filter = new KalmanFilter();
        LocationFix first = filter.process(0, 38.0, 23.0, 1000, 3);
        // The first fix is returned unchanged.
        assertEquals(38.0, first.getLatitude(), 0);
        assertEquals(23.0, first.getLongitude(), 0);
        // Accuracy under 10 m counts as 10 m, so two equally good fixes meet halfway.
        LocationFix second = filter.process(0, 38.002, 23.0, 2000, 1);
        assertEquals(38.001, second.getLatitude(), 1e-9);
        // Speed since the last fix makes the estimate trust the new fix more.
        LocationFix moving = filter.process(10, 38.003, 23.0, 3000, 10);
        // The estimate moves 150/250, that is 0.6, of the 0.002 gap from 38.001 towards 38.003.
        assertEquals(38.001 + 0.002 * 150 / 250.0, moving.getLatitude(), 1e-7);
    }

    @Test
    public void distanceBearingAndSpeed() {
        // One degree of latitude comes out at about 111319 m.
        assertEquals(111319, TrafficCalculations.calDistance(37.0, 23.0, 38.0, 23.0), 1);
        assertEquals("a vehicle standing still", 0, TrafficCalculations.calDistance(38.0, 23.0, 38.0, 23.0), 0);
        // Due west along the same latitude is 270 degrees, and due east is 90.
        assertEquals(270, TrafficCalculations.calBearing(38.0, 23.0, 38.0, 22.9), 0.1);
        assertEquals(90, TrafficCalculations.calBearing(38.0, 23.0, 38.0, 23.1), 0.1);
        // 100 m in 10000 ms is 10 m/s; the expected 36 shows that the result is in km/h.
        assertEquals(36, TrafficCalculations.calSpeed(0, 0, 100 / 111319.0, 0, 10000), 0.01);
    }
}
