/*
 * Tests DeviceCommunication's frame building and reply decoding without a device. Outgoing frames
 * from GetByteArray are compared byte for byte. Replies come from FiscalCashRegister.replyFrame
 * and are decoded with sequence 0x21 and command 0x99 expected, so a reply built with other values
 * is rejected. Errors accumulate in the communication object and are read with getErrors. The
 * status tests check how set bits become EnumConstants messages.
 */
package com.jalvalia.exportxmlreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommunicationTest {

    private final DeviceCommunication communication = new DeviceCommunication();

    /**
     * Each of the six status bytes starts as 0x80, because bit 7 is always set, and the given
     * values are ORed in; for example status(0x02, 0x41) gives 0x82, 0xC1 and then four bytes of
     * 0x80.
     */
    private static byte[] status(int... bytes) {
        byte[] status = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80};
        for (int i = 0; i < bytes.length; i++) status[i] |= (byte) bytes[i];
        return status;
    }

    private String decode(byte[] reply) throws Exception {
        return communication.GetData(reply, (byte) 0x21, (byte) 0x99);
    }

    @Test
    public void commandFramesCarryLengthSequenceDataAndChecksum() {
        // The frame is 0x01, then the length (0x20 plus 4 plus the data length, here 0x24), the
        // sequence, the command and 0x05, then four checksum chars, each being a nibble plus 0x30,
        // then 0x03. Here 0x24+0x21+0x99+0x05 = 0xE3, so the checksum is '0','0','>','3'.
        assertArrayEquals(new byte[]{0x01, 0x24, 0x21, (byte) 0x99, 0x05, '0', '0', '>', '3', 0x03},
                communication.GetByteArray(new StringBuilder(""), 153));
        byte[] second = communication.GetByteArray(new StringBuilder("Ж1"), 160);
        // Ж goes out as the single byte 0xC6, giving length 0x26 and sum
        // 0x26+0x22+0xA0+0xC6+0x31+0x05 = 0x1E4, which is '0','1','>','4'; the sequence has
        // advanced to 0x22.
        assertArrayEquals(new byte[]{0x01, 0x26, 0x22, (byte) 0xA0, (byte) 0xC6, '1', 0x05, '0', '1', '>', '4', 0x03}, second);
        byte[] sequence = new byte[5];
        // Frame n carries sequence 0x20+n, so frames 222 and 223 carry 0xFE and 0xFF, and the
        // count then wraps to 0x21 rather than to 0x00.
        for (int frame = 3; frame <= 226; frame++) {
            byte[] bytes = communication.GetByteArray(new StringBuilder(""), 153);
            if (frame >= 222) sequence[frame - 222] = bytes[2];
        }
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xFF, 0x21, 0x22, 0x23}, sequence);
    }

    @Test
    public void aValidReplyGivesItsDataAndNoErrors() throws Exception {
        assertEquals("P", decode(FiscalCashRegister.replyFrame((byte) 0x21, 0x99, "P", status())));
        assertEquals("", communication.getErrors());
        // a byte sum above 0xFFFF: the checksum holds its low 16 bits
        String longText = "я".repeat(300);
        assertEquals(longText, decode(FiscalCashRegister.replyFrame((byte) 0x21, 0x99, longText, status())));
        assertEquals("", communication.getErrors());
    }

    @Test
    public void malformedRepliesGiveNoDataAndTheirError() throws Exception {
        byte[] good = FiscalCashRegister.replyFrame((byte) 0x21, 0x99, "P", status());
        byte[] checksum = good.clone();
        // Raising the last checksum char, just before the 0x03 end byte, gives the checksum error,
        // which ends with a newline.
        checksum[checksum.length - 2]++;
        assertEquals("", decode(checksum));
        assertEquals(EnumConstants.ERROR_NOT_CORRECT_CHECKSUM + "\n", communication.getErrors());
        byte[] length = good.clone();
        // A changed length byte, the wrong command or sequence, a frame missing its end byte, and
        // an empty array each give empty data and the format error, which has no newline.
        length[1]++;
        byte[] command = FiscalCashRegister.replyFrame((byte) 0x21, 0x98, "P", status());
        byte[] sequence = FiscalCashRegister.replyFrame((byte) 0x22, 0x99, "P", status());
        byte[] cut = Arrays.copyOf(good, good.length - 1);
        for (byte[] reply : new byte[][]{length, command, sequence, cut, new byte[0]}) {
            // Errors are reset before each decode, so each assertion sees only that reply's error.
            communication.setErrors("");
            assertEquals("", decode(reply));
            assertEquals(EnumConstants.ERROR_NOT_CORRECT_FORMAT, communication.getErrors());
        }
    }

    @Test
    public void statusBitsBecomeTheirMessagesOrAnUnknownError() throws Exception {
        // With positions counted MSB first, 0x82 sets position 6 (INVALID_COMMAND) and 0xC1 sets
        // positions 9 and 15. Position 9 has no message, so it gets the unknown text with no
        // newline; position 15 is OVERFLOW.
        assertEquals("F", decode(FiscalCashRegister.replyFrame((byte) 0x21, 0x99, "F", status(0x02, 0x41))));
        assertEquals("Invalid command.\nUnknown error in status bit 9.Overflow during the command.\n", communication.getErrors());
        // Status byte 3 has only bit 7 set, so no follow-up command is prepared.
        assertNull(communication.errorByte3);
    }

    @Test
    public void aCodeInStatusByte3ReplacesTheMessagesAndPreparesCommand0xAE() throws Exception {
        // The low bits of status byte 3 give code 2, and its message alone replaces the position 6
        // message.
        decode(FiscalCashRegister.replyFrame((byte) 0x21, 0x99, "F", status(0x02, 0, 0, 0x02)));
        assertEquals("Wrong date or time.", communication.getErrors());
        // errorByte3 is a full frame: index 3 is the command, and the data, here "2", is all but
        // the 10 framing bytes.
        assertEquals((byte) 0xAE, communication.errorByte3[3]);
        assertEquals("2", new String(communication.errorByte3, 4, communication.errorByte3.length - 10));
    }
}
