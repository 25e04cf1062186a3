/*
 * Connects the packet layer to the Bluetooth link through static state shared by every instance:
 * receive buffers, a 64-char transmit buffer, one CmhRpcWorker and the isSet flag. The constructor
 * allocates these and must run before ArchInit. ArchInit resets the worker, binds the receive
 * buffers to worker.rxPacket through Packet, and gives txBuffer to the RpcWorker. ArchTransmit
 * sends chars as bytes and waits for the exchange, and ArchSignal raises isSet when a packet
 * arrives.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

import android.bluetooth.BluetoothSocket;

import com.jalvalia.exportxmlreport.DeviceCommunication;
import com.jalvalia.exportxmlreport.ThreadConnected;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public class Arch {
    private static char rcvHeader;
    private static char rcvCrcValue;
    private static char[] rcvPayload;
    private static char[] rcvPreamble;
    private static char[] txBuffer;
    private static char[] crcValue;
    private static int PAYLOAD_SIZE = 4 * 1024;
    private static int PREAMBLE_SIZE = 8;
    private static int TX_BUFFER_SIZE = 64;
    private static CmhRpcWorker worker;
    /**
     * Raised by ArchSignal and cleared by ArchInit and ArchInitRxPacket.
     */
    public  static boolean isSet;

    /**
     * The fields are static, so a second Arch replaces the buffers and worker the first one uses.
     */
    public Arch() {
        rcvPayload = new char[PAYLOAD_SIZE];
        rcvPreamble = new char[PREAMBLE_SIZE];
        txBuffer = new char[TX_BUFFER_SIZE];
        worker = new CmhRpcWorker();
    }

    /**
     * Zeroes the first size chars, making the array only when ch is null.
     */
    char[] ArchCrc(char[] ch, int size){
        if(ch == null) {
            ch = new char[size];
        }
        Arrays.fill(ch, 0, size, '\0');
        return ch;
    }

    public void ArchInitRxPacket(Packet pkt) {
        // Header and CRC get new one-element arrays, so received chars land in those arrays, not
        // in the rcvHeader and rcvCrcValue fields.
        pkt.PktInitHeader(worker.rxPacket, new char[] {rcvHeader}, 1);
        pkt.PktInitPreamble(worker.rxPacket, rcvPreamble, PREAMBLE_SIZE);
        // Only 2048 of the 4096 payload chars are bound, so a received payload fills at most 2048.
        pkt.PktInitPayload(worker.rxPacket, rcvPayload, 2048);
        pkt.PktInitCRC(worker.rxPacket, new char[] {rcvCrcValue}, 1);

        pkt.PktReset(worker.rxPacket);
        isSet = false;
    }

    /**
     * Sends the first size chars of buf; casting each char to byte keeps only the low 8 bits. get()
     * blocks the caller until the task ends, so this must not run on the UI thread. Returns -1 when
     * the task fails or the wait is interrupted.
     */
    int ArchTransmit(char[] buf, int size, DeviceCommunication deviceCommunication, BluetoothSocket btSocket) {
        byte[] myByteArray = new byte[size];
        for (int i = 0; i < myByteArray.length; i++) {
            myByteArray[i] = (byte) buf[i];
        }

        try {
           // ThreadConnected reads and decodes the reply unless its static onlyWrite is set;
           // results and errors end up in deviceCommunication.
           new asyncTask(btSocket, deviceCommunication).execute(myByteArray).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return -1;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return -1;
        }
        // size is returned whenever the task completes, whatever the decoded reply or recorded
        // error.
        return size;
    }

    int ArchOnPacketReceived () {
        return ArchSignal();
    }

    int ArchSignal () {
        isSet = true;
        return 1;
    }

    /**
     * Adds cancelAsyncTask, which cancels without raising cancelNow; onProgressUpdate only
     * forwards to the base class.
     */
    class asyncTask extends ThreadConnected {

        asyncTask(BluetoothSocket btSocket, DeviceCommunication deviceCommunication){
            super(btSocket, deviceCommunication);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        void cancelAsyncTask() {
            super.cancel(true);
            this.cancel(true);
        }
    }

    public void ArchInit(Packet pkt, RpcWorker rpc) {
        isSet = false;
        worker.state = WorkerStateT.WS_IDLE;
        worker.crcP = crcValue;
        worker.crcLen = 1;
        worker.preambleLen = PREAMBLE_SIZE;

        ArchInitRxPacket(pkt);
        rpc.RpcwInitTransmitFragment(worker, txBuffer, txBuffer.length);
        rpc.RpcwSetActiveWorker(worker);
    }

    /**
     * Only marks the worker uninitialized; buffers and packet bindings stay as they are.
     */
    public void archDeinit() {
        worker.state = WorkerStateT.WS_UNINITIALIZED;
    }
}
