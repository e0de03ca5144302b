/*
 * Checks that RecordIntStorage keeps only the last int written to a named record store, and that a
 * new instance naming the same store in setStoreName reads that value back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** RecordIntStorage keeps one int in a named record store. */
@RunWith(FreshRunner.class)
public class RecordIntStorageTest {
    @Test
    public void storesAndReadsBackOneValue() throws Exception {
        Game.start();
        RecordIntStorage storage = new RecordIntStorage();
        storage.setStoreName("counter");
        assertEquals(0, storage.value);
        // The second write replaces the first, so the next instance reads 4321.
        storage.writeStoredValue(1234);
        storage.writeStoredValue(4321);
        RecordIntStorage again = new RecordIntStorage();
        again.setStoreName("counter");
        assertEquals(4321, again.value);
        again.writeStoredValue(-5);
        RecordIntStorage third = new RecordIntStorage();
        third.setStoreName("counter");
        assertEquals(0, third.value);
        assertEquals(-5, third.readStoredValue("counter"));
    }
}
