/*
 * Checks how RpcWorker rebuilds RPC packets that arrive in reads cut at chosen offsets. Each test
 * builds a packet with FiscalCashRegister.rpcPacket, feeds it through receive, and inspects the
 * active CmhRpcWorker's rxPacket header, preamble, payload and crc. The assertions fix the result
 * of each read: 1 for the read that completes a packet, 0 before that, and -1 from a worker never
 * given ArchInit. Tests that feed several packets call ArchInit again before each case. One test
 * instead checks the exact bytes an acknowledgement writes to a Robolectric shadow socket.
 */
package com.jalvalia.exportxmlreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.google.common.primitives.Bytes;
import com.jalvalia.exportxmlreport.XmlExtractRomania.ByteArray;
import com.jalvalia.exportxmlreport.XmlExtractRomania.CmhPacket;
import com.jalvalia.exportxmlreport.XmlExtractRomania.CmhRpcWorker;
import com.jalvalia.exportxmlreport.XmlExtractRomania.RpcWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/** RpcWorker's reassembly of the device's packets, as ReportXmlActivity's conn feeds it. */
@RunWith(RobolectricTestRunner.class)
public class RpcWorkerTest {

    /**
     * Holds each byte rpcPacket escapes ('~', '|', '}'), so the built packet is 22 bytes: start,
     * header, 8 preamble, 7 payload plus 3 escape bytes, crc, stop.
     */
    private static final byte[] PAYLOAD = "a~b|c}d".getBytes();
    private final RpcWorker worker = new RpcWorker();
    private final CmhRpcWorker active;

    public RpcWorkerTest() {
        // ArchInit runs before RpcwGetActiveWorker, so the active worker is taken from the
        // initialised worker; the worker field's initialiser has already run by then.
        worker.arch.ArchInit(worker.packet, worker);
        active = worker.RpcwGetActiveWorker();
    }

    /** Feeds the packet in reads cut at the given offsets and gives each read's result. */
    private int[] receive(byte[] packet, int... cuts) {
        // n cuts give n+1 reads, the last running to the packet's end; cuts must rise and stay
        // within the packet, or copyOfRange throws.
        int[] results = new int[cuts.length + 1];
        int from = 0;
        for (int i = 0; i <= cuts.length; i++) {
            int to = i < cuts.length ? cuts[i] : packet.length;
            byte[] read = Arrays.copyOfRange(packet, from, to);
            results[i] = worker.RpcwDataReceived(active, read, read.length);
            from = to;
        }
        return results;
    }

    private String payload() {
        StringBuilder text = new StringBuilder();
        // Only chars below currentIndex are taken, so whatever lies past the cursor is not counted
        // as payload.
        for (int i = 0; i < active.rxPacket.payload.currentIndex; i++) text.append(active.rxPacket.payload.buf[i]);
        return text.toString();
    }

    @Test
    public void aPacketInOneReadIsUnescaped() {
        assertEquals(1, receive(FiscalCashRegister.rpcPacket(1, 0, 7, PAYLOAD))[0]);
        assertEquals(1, active.rxPacket.header.buf[0]);
        // Preamble byte 4 is the low byte of the second little-endian word, here 7.
        assertEquals(7, active.rxPacket.preamble.buf[4]);
        assertEquals("a~b|c}d", payload());
    }

    @Test
    public void aPacketInSeveralReadsIsJoined() {
        byte[] packet = FiscalCashRegister.rpcPacket(1, 0, 7, PAYLOAD);
        // Reads [0,4), [4,14) and [14,22): only the read holding the closing '|' reports 1.
        assertEquals("[0, 0, 1]", Arrays.toString(receive(packet, 4, 14)));
        assertEquals("a~b|c}d", payload());
    }

    @Test
    public void anEscapeCutFromItsByteIsJoinedWithTheNextRead() {
        byte[] packet = FiscalCashRegister.rpcPacket(1, 0, 7, PAYLOAD);
        // Packet layout: 0 '~', 1 header, 2..9 preamble, 10 'a', 11 '}' escaping '~', which is
        // sent as '^' at 12.
        int escape = 11;
        assertEquals('}', packet[escape]);
        // Reads [0,5), [5,12), [12,22): the second ends on the '}' and the third starts with the
        // '^' that must still decode to '~'.
        assertEquals("[0, 0, 1]", Arrays.toString(receive(packet, 5, escape + 1)));
        assertEquals("a~b|c}d", payload());
    }

    @Test
    public void aStopAloneInTheLastReadLeavesTheCrcOutOfThePayload() {
        byte[] packet = FiscalCashRegister.rpcPacket(1, 0, 7, PAYLOAD);
        // The first read ends on the crc byte at index 20 and the second is '|' alone; that crc
        // byte must not stay in the payload.
        assertEquals("[0, 1]", Arrays.toString(receive(packet, packet.length - 1)));
        assertEquals("a~b|c}d", payload());
    }

    @Test
    public void aWholePacketArrivingDuringReassemblyReplacesTheCutOne() {
        byte[] cut = FiscalCashRegister.rpcPacket(1, 0, 7, PAYLOAD);
        byte[] whole = FiscalCashRegister.rpcPacket(1, 0, 3, "xyz".getBytes());
        // cut after 5 bytes, and cut after an escape whose byte comes before the whole packet
        for (int[] cutAndKept : new int[][]{{5, 5}, {12, 13}}) {
            worker.arch.ArchInit(worker.packet, worker);
            // For {12,13} the first read ends on the '}' at 11, and the second starts with its '^'
            // at 12 and then the whole packet's '~'.
            byte[] reads = Bytes.concat(Arrays.copyOf(cut, cutAndKept[1]), whole);
            assertEquals("[0, 1]", Arrays.toString(receive(reads, cutAndKept[0])));
            assertEquals("xyz", payload());
        }
    }

    /** The packet with its crc byte replaced by the given bytes. */
    private static byte[] withCrc(byte[] packet, byte... crc) {
        // With crc {'}', ']'} a 22-byte packet becomes 23 bytes: the crc bytes go to 20 and 21,
        // and '|' moves to 22.
        byte[] replaced = Arrays.copyOf(packet, packet.length - 1 + crc.length);
        System.arraycopy(crc, 0, replaced, packet.length - 2, crc.length);
        replaced[replaced.length - 1] = '|';
        return replaced;
    }

    @Test
    public void anEscapedCrcByteGoesIntoTheCrcWhereverTheReadsAreCut() throws Exception {
        // ']' XOR 0x20 is '}', so the escaped crc must decode to '}'.
        byte[] packet = withCrc(FiscalCashRegister.rpcPacket(1, 0, 7, PAYLOAD), (byte) '}', (byte) ']');
        // crc is private in CmhPacket, so it is read by reflection.
        Field crc = CmhPacket.class.getDeclaredField("crc");
        crc.setAccessible(true);
        // Cuts: none; at 20, so the second read starts with the '}'; at 21, so '}' ends the first
        // read and ']' '|' make up the second.
        for (int[] cuts : new int[][]{{}, {packet.length - 3}, {packet.length - 2}}) {
            worker.arch.ArchInit(worker.packet, worker);
            int[] results = receive(packet, cuts);
            assertEquals(1, results[results.length - 1]);
            assertEquals("a~b|c}d", payload());
            assertEquals('}', ((ByteArray) crc.get(active.rxPacket)).buf[0]);
        }
    }

    @Test
    public void anAckSendsOnlyItsOwnBytes() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(FiscalCashRegister.SERIAL_PORT);
        // onlyWrite is static, so it is reset in finally to keep it from reaching other tests.
        ThreadConnected.onlyWrite = true;
        try {
            // 0x18 is header 8 with 0x10 set, the value FiscalCashRegister.packet expects in an
            // acknowledgement.
            worker.RpcwSendRpcCommand(active, (char) 0x18, null, null, 0, new DeviceCommunication(), socket);
        } finally {
            ThreadConnected.onlyWrite = false;
        }
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        // Twelve bytes with nothing after them: '~', the header, eight zero preamble bytes, the
        // zero crc, then '|'.
        assertArrayEquals(new byte[]{'~', 0x18, 0, 0, 0, 0, 0, 0, 0, 0, 0, '|'}, bytes);
    }

    @Test
    public void readsBeforeInitialisationAreRejected() {
        RpcWorker idle = new RpcWorker();
        byte[] packet = FiscalCashRegister.rpcPacket(8, 0, 0, new byte[0]);
        // This worker never got ArchInit, and its read of a well-formed packet returns -1.
        assertEquals(-1, idle.RpcwDataReceived(idle.RpcwGetActiveWorker(), packet, packet.length));
    }
}
