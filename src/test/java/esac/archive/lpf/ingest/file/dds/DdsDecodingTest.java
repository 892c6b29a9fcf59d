package esac.archive.lpf.ingest.file.dds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The decoding rules of the hex packet fields, checked on DdsFile and IngestSimpleDdsTask alike.
 */
public class DdsDecodingTest {

    /**
     * Decodes the whole hex string with both ingesters and checks each gives the expected value.
     */
    private void assertDecoded(long expected, String hex, boolean littleEndian, int mask, int shift) {
        IngestSimpleDdsTask task = new IngestSimpleDdsTask("DDS_2015032.tgz", "DDS", "/repo/DDS/2015032", null, hex, "1");
        assertEquals(expected, new DdsFile().getLongInteger(hex, 0, hex.length(), littleEndian, mask, shift));
        assertEquals(expected, task.getLongInteger(hex, 0, hex.length(), littleEndian, mask, shift));
    }

    /**
     * A one-byte field is masked, then shifted: the high nibble of 0xA5.
     */
    @Test
    public void oneByteFieldIsMaskedThenShifted() {
        // 0xA5 & 0xF0 = 0xA0, shifted right by 4 gives 10.
        assertDecoded(10, "A5", true, 0xF0, 4);
    }

    /**
     * A little-endian two-byte field whose second byte is 128 or more is filled with 0xFF above.
     */
    @Test
    public void twoByteLittleEndianFieldFillsUpperBytesFromSecondByte() {
        // 0180 read low byte first is 0x8001; 0x80 is 128 or more, so the upper two bytes become
        // FF.
        assertDecoded(0xFFFF8001L, "0180", true, 0xFFFFFFFF, 0);
    }

    /**
     * A big-endian two-byte field reads its first byte as the high one.
     */
    @Test
    public void twoByteBigEndianFieldReadsHighByteFirst() {
        assertDecoded(0x1234, "1234", false, 0xFFFF, 0);
    }

    /**
     * A four-byte field is read low byte first and stays positive with the top bit set.
     */
    @Test
    public void fourByteFieldIsReadLowByteFirst() {
        // A long result, so 0x84030201 stays 2214789633 rather than turning negative as an int
        // would.
        assertDecoded(0x84030201L, "01020384", true, 0xFFFFFFFF, 0);
    }

    /**
     * The five-byte time reads its first four bytes, high byte first, and ignores the mask.
     */
    @Test
    public void fiveByteTimeReadsFirstFourBytesBigEndian() {
        // Only 01020304 is read; the fifth byte 05 and the mask 0xFF are ignored.
        assertDecoded(0x01020304, "0102030405", false, 0xFF, 0);
    }

    /**
     * A size with no branch gives -1.
     */
    @Test
    public void sizeWithNoBranchGivesMinusOne() {
        assertDecoded(-1, "010203", true, 0xFFFFFFFF, 0);
    }
}
