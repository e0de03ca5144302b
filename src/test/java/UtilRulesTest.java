/*
 * Checks Util's fixed-point trigonometry, where 1024 stands for 1, its random range and its byte
 * readers. Sine is checked in every quadrant and for negative angles and angles past 360, so 390
 * acts as 30 and -390 as -30. Cosine follows sine shifted by 90.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Util: the sine table's quadrants, randomRange's bounds and the big-endian readers. */
public class UtilRulesTest {
    @Test
    public void sineAndCosineCoverTheQuadrantsAndAnyAngle() {
        assertEquals(0, Util.sin(0));
        assertEquals(1024, Util.sin(90));
        assertEquals(512, Util.sin(150));
        assertEquals(-512, Util.sin(210));
        assertEquals(-1024, Util.sin(270));
        assertEquals(-512, Util.sin(-30));
        assertEquals(512, Util.sin(390));
        assertEquals(-512, Util.sin(-390));
        assertEquals(1024, Util.cos(0));
        assertEquals(0, Util.cos(90));
        assertEquals(-1024, Util.cos(180));
        assertEquals(512, Util.cos(-60));
    }

    @Test
    public void randomRangeIncludesBothEnds() {
        boolean low = false;
        boolean high = false;
        // Each end of 2 to 5 comes up about once in four draws, so 2000 draws will almost surely
        // reach both and show that the range is inclusive.
        for (int i = 0; i < 2000; i++) {
            int r = Util.randomRange(2, 5);
            assertTrue(r >= 2 && r <= 5);
            low |= r == 2;
            high |= r == 5;
        }
        assertTrue(low && high);
    }

    @Test
    public void readersAreBigEndian() {
        // Bytes 1, 2 read as 1 * 256 + 2 = 258. Bytes of -1 read as unsigned, so 0xFFFF gives
        // 65535, not -1.
        assertEquals(258, Util.readShortAt(new byte[] {1, 2}, 0));
        assertEquals(65535, Util.readShortAt(new byte[] {9, -1, -1}, 1));
        assertEquals(258, Util.readIntAt(new byte[] {0, 0, 1, 2}, 0));
        assertEquals(0x01020304, Util.readIntAt(new byte[] {7, 1, 2, 3, 4}, 1));
        assertEquals(258, Util.readShort(new ByteArrayInputStream(new byte[] {1, 2})));
    }
}
