/*
 * Frames RPC commands for sending over a Bluetooth socket and rebuilds incoming frames from byte
 * chunks, using the state kept in a CmhRpcWorker. RpcwSendRpcCommand fills the worker's txPacket
 * with a header, preamble, payload and crc, then RpcwTransmitPacket drains it fragment by fragment
 * through the reused txFragment buffer and Arch. RpcwDataReceived turns raw bytes into unsigned
 * chars and, depending on rpcWorker.state, finds PROTO_START and PROTO_STOP and feeds slices into
 * rxPacket via rxFragment. Because the state survives between calls, a frame may span several
 * chunks, and an escape byte that ends a chunk is held back and rejoined with the next one.
 * ArchOnPacketReceived is called once a stop marker completes the frame.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

import android.bluetooth.BluetoothSocket;

import com.jalvalia.exportxmlreport.DeviceCommunication;

import java.util.Arrays;

public class RpcWorker {

    /**
     * Returned by RpcwGetActiveWorker and replaced by RpcwSetActiveWorker; the other methods here
     * take their worker as a parameter instead.
     */
    private CmhRpcWorker activeWorker = new CmhRpcWorker();

    public Packet packet = new Packet();
    public Arch arch = new Arch();

    void RpcwInitTransmitFragment(CmhRpcWorker rpcWorker, char[] data, int sz) {
        rpcWorker.txFragment.BarrInit(data, sz, 0);
    }

    /**
     * rxFragment is the one staging buffer that every receive path refills before PktPutFragment,
     * so each call replaces what the previous slice put there.
     */
    private void RpcwInitReceiveFragment(CmhRpcWorker rpcWorker, char[] data, int sz) {
        rpcWorker.rxFragment.BarrInit(data, sz, 0);
    }

    // Returns the number of bytes transmitted
    private int RpcwTransmitPacket(CmhRpcWorker rpcWorker, CmhPacket packet, DeviceCommunication deviceCommunication, BluetoothSocket mmSocket) {
        // PROTO_START goes only into the first fragment; after each BarrReset the following
        // fragments carry packet data alone.
        rpcWorker.txFragment.BarrReset();
        rpcWorker.txFragment.BarrPushBack(fragment.PROTO_START);

        int txCount = 0;

        boolean stopSentSeparately = false;
        // Each pass fills txFragment from the packet; on the pass that reaches the end, PROTO_STOP
        // is appended, and a negative BarrPushBack result makes it go out as a separate one-char
        // transmission.
        while (!this.packet.PktAtEnd(packet)) {
            this.packet.PktGetFragment(rpcWorker.txFragment, packet);

            //PROTO_STOP did not fit into the fragment, it is sent separately
            stopSentSeparately = false;
            if (this.packet.PktAtEnd(packet)) {
                int rc = rpcWorker.txFragment.BarrPushBack(fragment.PROTO_STOP);
                if(rc >= 0) {
                    stopSentSeparately = false;
                } else {
                    stopSentSeparately = true;
                }
            }

            // A negative result ends the method with the count sent so far, so callers get a
            // partial byte count rather than an error code.
            int sent = arch.ArchTransmit(rpcWorker.txFragment.buf, rpcWorker.txFragment.BarrGetCount(), deviceCommunication, mmSocket);

            //TODO - HANDLE TX ERROR (if needed)
            if(sent < 0) return txCount;
            txCount += sent;

            // Emptied so the next fragment, or the lone PROTO_STOP, does not resend what was just
            // transmitted.
            rpcWorker.txFragment.BarrReset();

            if(stopSentSeparately) {
                rpcWorker.txFragment.BarrPushBack(fragment.PROTO_STOP);
                sent = arch.ArchTransmit(rpcWorker.txFragment.buf, rpcWorker.txFragment.BarrGetCount(), deviceCommunication, mmSocket);

                //TODO - HANDLE TX ERROR (if needed)
                if(sent < 0) return txCount;
                txCount += sent;
            }
        }

        return txCount;
    }

    /**
     * The command char alone forms the header; the preamble length comes from
     * rpcWorker.preambleLen, not from preamblePtr. Returns the byte count from RpcwTransmitPacket.
     */
    public int RpcwSendRpcCommand(CmhRpcWorker rpcWorker, char command,
                                  char[] preamblePtr, char[] payloadPtr, int payloadLen,
                                  DeviceCommunication deviceCommunication, BluetoothSocket mmSocket) {

        char[] commandCode = {command};

        //Init transmit packet
        CmhPacket txPkt = rpcWorker.txPacket;
        packet.PktInitHeader(txPkt, commandCode, 1);
        packet.PktInitPreamble(txPkt, preamblePtr, rpcWorker.preambleLen);
        packet.PktInitPayload(txPkt, payloadPtr, payloadLen);
        packet.PktInitCRC(txPkt, rpcWorker.crcP, rpcWorker.crcLen);

        rpcWorker.crcP = arch.ArchCrc(rpcWorker.crcP, rpcWorker.crcLen);

        return RpcwTransmitPacket(rpcWorker, txPkt, deviceCommunication, mmSocket);
    }

    /**
     * Returns -1 for an unusable state or a malformed frame, 0 when more data is needed, otherwise
     * the result of ArchOnPacketReceived.
     */
    public int RpcwDataReceived(CmhRpcWorker rpcWorker, byte[] readBuffer, int recLen) {

        // Sized to the whole readBuffer, but only the first recLen chars are ever scanned.
        char[] data = new char[readBuffer.length];
        // Clamping keeps a recLen larger than the buffer from indexing past it.
        recLen = Math.min(recLen, data.length);

        for(int i = 0; i < data.length; i++) {
            // Java bytes are signed; adding 256 maps -126 to 130 so marker comparisons work on
            // 0..255.
            if(readBuffer[i] < 0) {
                data[i] = (char)(readBuffer[i] + 256);
            } else {
                data[i] = (char)(readBuffer[i]);
            }
        }

        int sz = 0;
        boolean stopExists = false;
        boolean endsWithEscape = false;

        int rc;

        // IDLE looks for a new frame, START_RECEIVED appends to the one in progress, and
        // ESCAPE_NEXT first rejoins an escape pair split across chunks.
        switch (rpcWorker.state) {
            case WS_IDLE: {
                sz = recLen;

                //Format: PROTO_START <data> CRC[crcLen] PROTO_STOP
                //Search start
                int startPos;
                // Bytes before the first PROTO_START are dropped; with no start, the break below
                // leaves the state IDLE and 0 is returned.
                for(startPos = 0; startPos < sz; startPos++) {
                    if(data[startPos] == fragment.PROTO_START) break;
                }

                if (startPos < sz) { //Found start
                    int pos = startPos + 1;
                    // A trailing escape is held back so its pair is not split; ESCAPE_NEXT re-adds
                    // it with the next chunk's first byte.
                    if(fragment.PROTO_ESC == data[sz -1]) {
                        sz--;
                        endsWithEscape = true;
                    }

                    //Search stop
                    boolean hasStop = false;
                    int payloadEndPos = sz;
                    // Starting at pos + 1 means the byte right after PROTO_START is never tested
                    // as a stop.
                    for (int iStopOffset = pos + 1; iStopOffset < sz; iStopOffset++) {
                        if(data[iStopOffset] == fragment.PROTO_STOP) {
                            hasStop = true;
                            // The crc sits just before PROTO_STOP; with crcLen 2 and stop at 10,
                            // the payload ends at 8, or at 7 when the crc byte came escaped.
                            payloadEndPos = iStopOffset - rpcWorker.crcLen;
                            if (payloadEndPos > pos && data[payloadEndPos - 1] == fragment.PROTO_ESC) payloadEndPos--;
                            break;
                        }
                    }

                    // With start at 0, stop at 2 and crcLen 2, payloadEndPos is 0, below pos 1, so
                    // the frame is rejected.
                    if (payloadEndPos < pos) {
                        //Frame too short to hold the crc block
                        rpcWorker.state = WorkerStateT.WS_IDLE;
                        return -1;
                    }

                    RpcwInitReceiveFragment(rpcWorker, Arrays.copyOfRange(data, pos, payloadEndPos), payloadEndPos - pos);
                    // Clears whatever an earlier frame left in rxPacket before this one is stored.
                    packet.PktReset(rpcWorker.rxPacket);
                    packet.PktPutFragment(rpcWorker.rxPacket, rpcWorker.rxFragment);

                    if(hasStop) {

                        //Copy crc block; unescaping stops once the crc is full
                        packet.PktForcePayloadAtEnd(rpcWorker.rxPacket);
                        RpcwInitReceiveFragment(rpcWorker, Arrays.copyOfRange(data, payloadEndPos, sz), sz - payloadEndPos);
                        packet.PktPutFragment(rpcWorker.rxPacket, rpcWorker.rxFragment);

                        // PROCESSING is set only for the callback, and the state returns to IDLE
                        // whatever rc is.
                        rpcWorker.state = WorkerStateT.WS_PROCESSING;
                        rc = arch.ArchOnPacketReceived();
                        rpcWorker.state = WorkerStateT.WS_IDLE;
                        return rc;
                    } else {
                        rpcWorker.state = endsWithEscape ? WorkerStateT.WS_START_RECEIVED_ESCAPE_NEXT : WorkerStateT.WS_START_RECEIVED;
                    }
                }

                break;
            }

            case WS_START_RECEIVED_ESCAPE_NEXT: {
                // An empty chunk leaves the state unchanged, so the held escape keeps waiting.
                if (recLen <= 0) {
                    return 0;
                }
                // The held escape and the first new byte are stored together, and data loses that
                // byte, leaving it one shorter than readBuffer.
                char[] escProto = {fragment.PROTO_ESC, data[0]};
                data = Arrays.copyOfRange(data, 1, data.length);
                recLen--;

                RpcwInitReceiveFragment(rpcWorker, escProto, 2);
                packet.PktPutFragment(rpcWorker.rxPacket, rpcWorker.rxFragment);
            }
            // fall through

            case WS_START_RECEIVED: {

                sz = recLen;

                if (sz <= 0) {
                    // The pending escape was just consumed, so an otherwise empty chunk moves the
                    // state back to plain START_RECEIVED.
                    rpcWorker.state = WorkerStateT.WS_START_RECEIVED;
                    return 0;
                }

                //Align esc sequense
                if(fragment.PROTO_ESC == data[sz -1]) {
                    sz--;
                    endsWithEscape = true;
                }

                //Find start offset
                boolean hasStart = false;
                stopExists = false;
                int iStartData, iFindStop, iStopOffset;
                for(iStartData = 0; iStartData < sz; iStartData++) {
                    if(data[iStartData] == fragment.PROTO_START) {
                        hasStart = true;
                        break;
                    }
                }
                if (!hasStart) iStartData = 0;

                //Find stop offset
                for(iFindStop = hasStart ? iStartData + 1 : 0; iFindStop < sz; iFindStop++) { //Skip PROTO_START
                    if(data[iFindStop] == fragment.PROTO_STOP) {
                        stopExists = true;
                        break;
                    }
                }
                iStopOffset = iFindStop;

                // A whole new frame, PROTO_START through a stop, drops whatever was collected so far
                // and is taken from its start as in the idle state.
                if (hasStart && stopExists && iStartData < iStopOffset) { //Found start and stop offset
                    // The restart indexes readBuffer, so offsets found in the shortened data are
                    // shifted; after an escape join, iStartData 3 maps to readBuffer index 4.
                    int shift = readBuffer.length - data.length; //1 when an escape was joined above
                    rpcWorker.state = WorkerStateT.WS_IDLE;
                    return RpcwDataReceived(rpcWorker, Arrays.copyOfRange(readBuffer, shift + iStartData, shift + recLen), recLen - iStartData);
                } else if (stopExists) { //found stop but no start

                    int finishCrcOffset = iStopOffset - rpcWorker.crcLen; //Negative when the crc started in the previous chunk
                    if (finishCrcOffset > 0 && data[finishCrcOffset - 1] == fragment.PROTO_ESC) finishCrcOffset--; //Escaped crc byte

                    // Here the crc is taken as the last crcLen entries already in the payload:
                    // BarrRewind moves currentIndex back and those entries are copied into
                    // crc.buf.
                    if (finishCrcOffset < 0) {

                        // Skipped when the payload is already at its end and the crc already holds
                        // entries.
                        if (!rpcWorker.rxPacket.payload.BarrAtEnd() || rpcWorker.rxPacket.crc.BarrGetCount() == 0) {
                            rpcWorker.rxPacket.payload.BarrRewind(rpcWorker.crcLen);

                            int crcDest = rpcWorker.rxPacket.payload.currentIndex;
                            // Bounds are checked first so a short payload or small crc buffer
                            // yields -1 instead of an exception from System.arraycopy.
                            if (crcDest < 0
                                    || crcDest + rpcWorker.crcLen > rpcWorker.rxPacket.payload.buf.length
                                    || rpcWorker.crcLen > rpcWorker.rxPacket.crc.buf.length) {
                                rpcWorker.state = WorkerStateT.WS_IDLE;
                                return -1;
                            }

                            System.arraycopy(rpcWorker.rxPacket.payload.buf, rpcWorker.rxPacket.payload.currentIndex, rpcWorker.rxPacket.crc.buf, 0, rpcWorker.crcLen);
                            rpcWorker.rxPacket.crc.BarrMoveToEnd();
                            packet.PktForcePayloadAtEnd(rpcWorker.rxPacket);
                        }
                    } else {
                        // data[0..finishCrcOffset) is the payload tail; when the offset is 0 an
                        // empty slice is added before the payload is closed.
                        RpcwInitReceiveFragment(rpcWorker, data, finishCrcOffset);
                        packet.PktPutFragment(rpcWorker.rxPacket, rpcWorker.rxFragment);
                        packet.PktForcePayloadAtEnd(rpcWorker.rxPacket);

                        //Copy crc block
                        RpcwInitReceiveFragment(rpcWorker, Arrays.copyOfRange(data, finishCrcOffset, iStopOffset), iStopOffset - finishCrcOffset);
                        packet.PktPutFragment(rpcWorker.rxPacket, rpcWorker.rxFragment);
                    }

                    rpcWorker.state = WorkerStateT.WS_PROCESSING;

                    rc = arch.ArchOnPacketReceived();

                    rpcWorker.state = WorkerStateT.WS_IDLE;
                    return rc;
                } else {
                    //No stop yet, keep collecting data
                    RpcwInitReceiveFragment(rpcWorker, data, sz);
                    packet.PktPutFragment(rpcWorker.rxPacket, rpcWorker.rxFragment);

                    rpcWorker.state = endsWithEscape ? WorkerStateT.WS_START_RECEIVED_ESCAPE_NEXT : WorkerStateT.WS_START_RECEIVED;
                    return 0;
                }
            }

            // WS_STOP_RECEIVED, WS_PROCESSING and WS_ERROR also land here and return -1.
            case WS_UNINITIALIZED:
            default:
                return -1;
        }

        return 0;
    }

    public CmhRpcWorker RpcwGetActiveWorker(){
        return activeWorker;
    }
    void RpcwSetActiveWorker(CmhRpcWorker arg) {
        activeWorker = arg;
    }
}
