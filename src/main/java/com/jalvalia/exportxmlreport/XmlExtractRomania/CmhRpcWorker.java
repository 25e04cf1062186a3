/*
 * Holds one link's receive and transmit packets and fragments, preamble and CRC lengths, and a
 * state that starts as WS_UNINITIALIZED; Arch fills these fields in ArchInit.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

import java.util.logging.Handler;

public class CmhRpcWorker {
    public CmhPacket rxPacket;
    CmhPacket txPacket;
    ByteArray rxFragment;
    ByteArray txFragment;
    int cbWait;
    int cbSignal;
    int cbFragmentTransmit;
    int cbOnPacketReceived;
    Handler handleP;
    int preambleLen;
    char[] crcP;
    int crcLen;
    Object cbCrc;
    WorkerStateT state;

    CmhRpcWorker () {
        txFragment = new ByteArray();
        rxPacket = new CmhPacket();
        rxFragment = new ByteArray();
        txPacket = new CmhPacket();

        state = WorkerStateT.WS_UNINITIALIZED;
        crcP = new char[1];
    }
}
