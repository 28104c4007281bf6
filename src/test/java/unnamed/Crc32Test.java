/*
 * Checks Crc32 against the standard CRC-32 check value 0xCBF43926 of the ASCII digits 123456789.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Crc32Test {
    @Test
    public void checkValueOfTheStandardText() throws Exception {
        Crc32 crc = new Crc32();
        crc.update("123456789".getBytes("UTF-8"));
        assertEquals(0xCBF43926L, crc.getValue());
    }
}
