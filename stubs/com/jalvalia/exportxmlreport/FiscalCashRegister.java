/*
 * Stand-in for the fiscal cash register at the far end of the app's RFCOMM socket: a device, which
 * can't be had here. It is written from the app's own code (DeviceCommunication, ThreadConnected,
 * ReportXmlActivity, XmlExtractRomania) and answers on Robolectric's shadow socket from one thread
 * that lives as long as the connection.
 *
 * Command frames: 0x01 LEN SEQ CMD data 0x05 BCC(4) 0x03, answered by
 * 0x01 LEN SEQ CMD data 0x04 status(6) 0x05 BCC(4) 0x03; a bad checksum is answered with NAK.
 * 153: "P", or "F" while a status condition is set. 79 (ddMMyy) and 95 (report numbers) with
 * "start,end,SignRep": no reply frame; the reports of that range go out as RPC packets
 * ('~' header preamble(8) payload crc '|', with '~', '|' and '}' escaped as '}' and the byte XOR
 * 0x20), each acknowledged by the app before the next. 0xAE: the text of the error code asked for.
 * 128: its constants. 160: its parameters. Any other command: the invalid-command status bit.
 */
package com.jalvalia.exportxmlreport;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Parcel;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class FiscalCashRegister {

    static final String NAME = "FiscalCashRegister";
    static final String ADDRESS = "00:11:22:AA:BB:CC";
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final String SERIAL_NUMBER = "FR000123";
    static final String FISCAL_NUMBER = "4000012345";

    private static final Charset CP1251 = Charset.forName("cp1251");
    private static final int WRITE_CHUNK = 400;
    private static final int ACK_TIMEOUT_MS = 30000;
    /** Its constants for command 128, in the order of GetConstants' fields. */
    private static final int[] CONSTANTS = {384, 96, 11, 8, 2, 2, 4, 4, 42, 42, 32, 10, 30, 5, 3, 100, 5000, 1, 0, 2, 30, 16, 8, 0};
    private static final String[] ERROR_TEXTS = {"", "wrong parameter", "wrong date or time", "no report in the range"};

    /** Its fiscal memory: daily report number to the day it was closed. */
    final TreeMap<Integer, LocalDate> reports = new TreeMap<>();
    /** A status bit (position as DeviceCommunication reads them) reported until cleared, or -1. */
    volatile int statusBit = -1;
    /** An error code reported in status byte 3 until cleared, or 0. */
    volatile int errorCode = 0;

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private boolean connected;
    private InputStream fromApp;
    private OutputStream toApp;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * Switches this machine's adapter on and bonds the register to it; the register answers on
     * the socket the app creates for it. Its fiscal memory holds reports 1 to 5 of the last five
     * days, report 5 closed today.
     */
    static FiscalCashRegister switchOnAndPair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        FiscalCashRegister register = new FiscalCashRegister(adapter.getRemoteDevice(ADDRESS));
        shadowOf(adapter).setBondedDevices(Collections.singleton(register.device));
        return register;
    }

    private FiscalCashRegister(BluetoothDevice device) {
        this.device = device;
        shadowOf(device).setName(NAME);
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(SERIAL_PORT)});
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(BluetoothClass.Device.Major.MISC);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        for (int number = 1; number <= 5; number++) {
            reports.put(number, LocalDate.now().minusDays(5 - number));
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            fromApp = shadowOf(socket).getOutputStreamSink();
            toApp = shadowOf(socket).getInputStreamFeeder();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Thread thread = new Thread(this::serve, NAME);
        thread.setDaemon(true);
        thread.start();
    }

    BluetoothDevice getDevice() {
        return device;
    }

    /** The file of one daily report: its XML, then the SHA-256 of that XML as its signature. */
    byte[] reportFile(int number) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Z number=\"" + number + "\" date=\""
                + reports.get(number) + "\" serial=\"" + SERIAL_NUMBER + "\" fiscal=\"" + FISCAL_NUMBER
                + "\">\n<Sales>" + (number * 1234 % 9973) + ".00</Sales>\n<Taxes>" + (number * 217 % 997)
                + ".00</Taxes>\n</Z>\n";
        return signed(xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The range file: the listed reports' files one after another, signed as a whole. */
    byte[] rangeFile(List<Integer> numbers) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int number : numbers) {
            out.writeBytes(reportFile(number));
        }
        return signed(out.toByteArray());
    }

    private static byte[] signed(byte[] body) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(body);
            out.writeBytes(MessageDigest.getInstance("SHA-256").digest(body));
            return out.toByteArray();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve() {
        try {
            while (true) {
                byte[] frame = nextFrame((byte) 0x01, (byte) 0x03, 0);
                if (frame != null) {
                    answer(frame);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the connection is gone
        }
    }

    /**
     * Waits for the next frame from start to stop (stop at or after minStop), dropping bytes
     * before it; null after timeoutMs (0: no timeout). Reads only what is there, so a writer
     * thread of the app that has ended doesn't break the pipe.
     */
    private byte[] nextFrame(byte start, byte stop, int timeoutMs) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (timeoutMs == 0 || System.currentTimeMillis() < deadline) {
            byte[] data = received.toByteArray();
            int from = indexOf(data, start, 0);
            int to = from < 0 ? -1 : indexOf(data, stop, from + 4);
            if (to >= 0) {
                received.reset();
                received.write(data, to + 1, data.length - to - 1);
                byte[] frame = new byte[to - from + 1];
                System.arraycopy(data, from, frame, 0, frame.length);
                return frame;
            }
            int available = fromApp.available();
            if (available > 0) {
                byte[] chunk = new byte[available];
                received.write(chunk, 0, fromApp.read(chunk));
            } else if (connected && !socket.isConnected()) {
                throw new IOException("closed");
            } else {
                connected |= socket.isConnected();
                Thread.sleep(5);
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte value, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == value) return i;
        }
        return -1;
    }

    private void answer(byte[] frame) throws IOException, InterruptedException {
        int end = indexOf(frame, (byte) 0x05, 4);
        if (end < 0 || frame.length != end + 6 || !checksum(frame, end).equals(new String(frame, end + 1, 4, CP1251))) {
            send(new byte[]{0x15});
            return;
        }
        byte seq = frame[2];
        int command = frame[3] & 0xFF;
        String data = new String(frame, 4, end - 4, CP1251);
        byte[] status = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80};
        String reply = "";
        switch (command) {
            case 153:
                reply = statusBit >= 0 || errorCode > 0 ? "F" : "P";
                break;
            case 79:
            case 95:
                transfer(command, data.split(","));
                return;
            case 0xAE:
                int asked = data.matches("\\d+") ? Integer.parseInt(data) : 0;
                reply = "Error " + asked + ": " + (asked < ERROR_TEXTS.length ? ERROR_TEXTS[asked] : "device error");
                break;
            case 128:
                StringBuilder constants = new StringBuilder();
                for (int constant : CONSTANTS) {
                    constants.append(constants.length() > 0 ? "," : "").append(constant);
                }
                reply = constants.toString();
                break;
            case 160:
                reply = data + "," + SERIAL_NUMBER + "," + FISCAL_NUMBER + "," + NAME;
                break;
            default:
                status[0] |= 0x02;
        }
        if (statusBit >= 0) {
            status[statusBit / 8] |= (byte) (0x80 >> (statusBit % 8));
        }
        status[3] |= (byte) (errorCode & 0x7F);
        send(replyFrame(seq, command, reply, status));
    }

    /** A reply frame: 0x01 LEN SEQ CMD text 0x04 status 0x05 BCC(4) 0x03. */
    static byte[] replyFrame(byte seq, int command, String text, byte[] status) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = text.getBytes(CP1251);
        out.write(0x01);
        out.write(0x20 + 4 + data.length + 1 + status.length);
        out.write(seq);
        out.write(command);
        out.writeBytes(data);
        out.write(0x04);
        out.writeBytes(status);
        out.write(0x05);
        byte[] body = out.toByteArray();
        out.writeBytes(checksum(body, body.length - 1).getBytes(CP1251));
        out.write(0x03);
        return out.toByteArray();
    }

    /** Sum of the bytes after 0x01 up to and including 0x05, as 4 nibbles each plus 0x30. */
    private static String checksum(byte[] frame, int end) {
        int sum = 0;
        for (int i = 1; i <= end; i++) {
            sum += frame[i] & 0xFF;
        }
        char[] digits = new char[4];
        for (int i = 3; i >= 0; i--, sum >>= 4) {
            digits[i] = (char) ((sum & 0x0F) + 0x30);
        }
        return new String(digits);
    }

    /** Sends the reports of a date (79) or number (95) range; a range with none gets no answer. */
    private void transfer(int command, String[] range) throws IOException, InterruptedException {
        if (range.length < 3 || !range[2].equals("SignRep")) return;
        List<Integer> numbers = new ArrayList<>();
        try {
            if (command == 79) {
                DateTimeFormatter format = DateTimeFormatter.ofPattern("ddMMyy");
                LocalDate from = LocalDate.parse(range[0], format), to = LocalDate.parse(range[1], format);
                reports.forEach((number, day) -> {
                    if (!day.isBefore(from) && !day.isAfter(to)) numbers.add(number);
                });
            } else {
                numbers.addAll(reports.subMap(Integer.parseInt(range[0]), true, Integer.parseInt(range[1]), true).keySet());
            }
        } catch (RuntimeException e) {
            return;
        }
        if (numbers.isEmpty()) return;
        for (int number : numbers) {
            if (!packet(4, 0, number, new byte[0])
                    || !file(reportFile(number))
                    || !packet(5, 0, number, new byte[0])) return;
        }
        int first = numbers.get(0), last = numbers.get(numbers.size() - 1);
        if (packet(6, first, last, new byte[0]) && file(rangeFile(numbers)) && packet(7, first, last, new byte[0])) {
            packet(8, 0, 0, new byte[0]);
        }
    }

    private boolean file(byte[] content) throws IOException, InterruptedException {
        for (int offset = 0; offset < content.length; offset += WRITE_CHUNK) {
            int length = Math.min(WRITE_CHUNK, content.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(content, offset, chunk, 0, length);
            if (!packet(1, offset, length, chunk)) return false;
        }
        return true;
    }

    /** Sends one RPC packet and waits for the app's acknowledgement of that command. */
    private boolean packet(int header, int word1, int word2, byte[] payload) throws IOException, InterruptedException {
        send(rpcPacket(header, word1, word2, payload));
        byte[] ack = nextFrame((byte) '~', (byte) '|', ACK_TIMEOUT_MS);
        return ack != null && ack[1] == (header | 0x10);
    }

    /**
     * An RPC packet: '~', header, preamble (two little-endian 32-bit words), payload and crc (zeroed,
     * as the app's own ArchCrc does) with '~', '|' and '}' escaped, then '|'.
     */
    static byte[] rpcPacket(int header, int word1, int word2, byte[] payload) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(header);
        for (int word : new int[]{word1, word2}) {
            for (int i = 0; i < 4; i++) raw.write(word >> (8 * i));
        }
        raw.writeBytes(payload);
        raw.write(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('~');
        for (byte b : raw.toByteArray()) {
            if (b == '~' || b == '|' || b == '}') {
                out.write('}');
                out.write(b ^ 0x20);
            } else {
                out.write(b);
            }
        }
        out.write('|');
        return out.toByteArray();
    }

    /**
     * Writes in one go; while the app's thread that last read from the socket has ended and no
     * new reader has come yet, the pipe refuses the write, so it is tried again.
     */
    private void send(byte[] bytes) throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                toApp.write(bytes);
                toApp.flush();
                return;
            } catch (IOException e) {
                if (attempt == 400) throw e;
                Thread.sleep(5);
            }
        }
    }
}
