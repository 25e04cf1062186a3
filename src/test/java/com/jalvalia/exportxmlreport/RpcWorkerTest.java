package com.jalvalia.exportxmlreport;

import static org.junit.Assert.assertEquals;

import com.jalvalia.exportxmlreport.XmlExtractRomania.CmhRpcWorker;
import com.jalvalia.exportxmlreport.XmlExtractRomania.RpcWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** RpcWorker's reassembly of the device's packets, as ReportXmlActivity's conn feeds it. */
@RunWith(RobolectricTestRunner.class)
public class RpcWorkerTest {

    private static final byte[] PAYLOAD = "a~b|c}d".getBytes();
    private final RpcWorker worker = new RpcWorker();
    private final CmhRpcWorker active;

    public RpcWorkerTest() {
        worker.arch.ArchInit(worker.packet, worker);
        active = worker.RpcwGetActiveWorker();
    }

    /** Feeds the packet in reads cut at the given offsets and gives each read's result. */
    private int[] receive(byte[] packet, int... cuts) {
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
        for (int i = 0; i < active.rxPacket.payload.currentIndex; i++) text.append(active.rxPacket.payload.buf[i]);
        return text.toString();
    }

    @Test
    public void aPacketInOneReadIsUnescaped() {
        assertEquals(1, receive(FiscalCashRegister.rpcPacket(1, 0, 7, PAYLOAD))[0]);
        assertEquals(1, active.rxPacket.header.buf[0]);
        assertEquals(7, active.rxPacket.preamble.buf[4]);
        assertEquals("a~b|c}d", payload());
    }

    @Test
    public void aPacketInSeveralReadsIsJoined() {
        byte[] packet = FiscalCashRegister.rpcPacket(1, 0, 7, PAYLOAD);
        assertEquals("[0, 0, 1]", Arrays.toString(receive(packet, 4, 14)));
        assertEquals("a~b|c}d", payload());
    }

    @Test
    public void anEscapeCutFromItsByteIsJoinedWithTheNextRead() {
        byte[] packet = FiscalCashRegister.rpcPacket(1, 0, 7, PAYLOAD);
        int escape = 11;
        assertEquals('}', packet[escape]);
        assertEquals("[0, 0, 1]", Arrays.toString(receive(packet, 5, escape + 1)));
        assertEquals("a~b|c}d", payload());
    }

    @Test
    public void aStopAloneInTheLastReadLeavesTheCrcOutOfThePayload() {
        byte[] packet = FiscalCashRegister.rpcPacket(1, 0, 7, PAYLOAD);
        assertEquals("[0, 1]", Arrays.toString(receive(packet, packet.length - 1)));
        assertEquals("a~b|c}d", payload());
    }

    @Test
    public void readsBeforeInitialisationAreRejected() {
        RpcWorker idle = new RpcWorker();
        byte[] packet = FiscalCashRegister.rpcPacket(8, 0, 0, new byte[0]);
        assertEquals(-1, idle.RpcwDataReceived(idle.RpcwGetActiveWorker(), packet, packet.length));
    }
}
