/*
 * Drives ThreadConnected's command exchange over a Robolectric shadow socket. peer starts a thread
 * that reads each command frame the app writes, up to its 0x03, records it in commands and answers
 * with scripted reply parts. run calls doInBackground on the test thread and then idles the main
 * looper, so the values ThreadConnected publishes reach the overridden onProgressUpdate and land
 * in progress. Tests cover retries after bad checksums and NAKs, replies split across reads,
 * leading 0x16 bytes, the constants command and a cancelled task.
 */
package com.jalvalia.exportxmlreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ThreadConnected against a peer that answers each command frame with replies given here. */
@RunWith(RobolectricTestRunner.class)
public class ThreadConnectedRepliesTest {

    /**
     * Six status bytes with only 0x80 set, the value FiscalCashRegister.answer starts from, so no
     * error bit is reported.
     */
    private static final byte[] OK = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80};
    private final DeviceCommunication communication = new DeviceCommunication();
    private final List<byte[]> commands = new ArrayList<>();
    private final List<String[]> progress = new ArrayList<>();
    private BluetoothSocket socket;
    private ThreadConnected task;

    @Before
    public void connect() throws IOException {
        // onlyWrite is static; it is cleared so a value left by another test cannot change these.
        ThreadConnected.onlyWrite = false;
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(FiscalCashRegister.ADDRESS)
                .createRfcommSocketToServiceRecord(FiscalCashRegister.SERIAL_PORT);
        task = new ThreadConnected(socket, communication) {
            @Override
            protected void onProgressUpdate(String... values) {
                progress.add(values);
            }
        };
    }

    /** Each reply is sent in its parts, a pause between them, after the next command frame. */
    private Thread peer(byte[][]... replies) {
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            try {
                for (byte[][] reply : replies) {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    // Reads up to the frame's final 0x03, which is left out of the recorded frame;
                    // each frame takes the next reply in the list.
                    for (int b; (b = fromApp.read()) != 0x03; ) frame.write(b);
                    commands.add(frame.toByteArray());
                    for (byte[] part : reply) {
                        toApp.write(part);
                        toApp.flush();
                        // The pause makes each part arrive as a separate read.
                        Thread.sleep(300);
                    }
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        return thread;
    }

    private String[] run(byte[] command) {
        task.doInBackground(command);
        // Published progress is posted to the main looper, so the looper must be idled before
        // progress holds a result.
        shadowOf(Looper.getMainLooper()).idle();
        return progress.get(0);
    }

    private byte[] command() {
        // Command 153 with no data; the replies below use 0x99, the same command.
        return communication.GetByteArray(new StringBuilder(""), 153);
    }

    private static byte[] reply(String data) {
        return FiscalCashRegister.replyFrame((byte) 0x21, 0x99, data, OK);
    }

    @Test
    public void aBadReplyIsRetriedUpToThreeTimes() {
        byte[] bad = reply("P");
        // Raises the last BCC digit, the byte before 0x03, so the checksum no longer matches.
        bad[bad.length - 2]++;
        peer(new byte[][]{bad}, new byte[][]{bad}, new byte[][]{reply("P")});
        assertEquals("P", run(command())[0]);
        // Three frames: the first two are answered with the bad reply, the third with a good one.
        assertEquals(3, commands.size());
    }

    @Test
    public void aNakEachTimeEndsWithNoResponse() {
        peer(new byte[][]{{0x15}}, new byte[][]{{0x15}}, new byte[][]{{0x15}});
        String[] result = run(command());
        assertEquals("", result[0]);
        // Every frame gets one NAK (0x15); after the third, the text is empty and index 2 holds
        // ERROR_NO_RESPONSE.
        assertEquals(EnumConstants.ERROR_NO_RESPONSE, result[2]);
        assertEquals(3, commands.size());
    }

    @Test
    public void aReplyInPartsIsJoined() {
        byte[] whole = reply("P,1,2");
        // Five bytes, a 300 ms pause, then the rest; a single command shows the parts were joined
        // rather than retried.
        peer(new byte[][]{Arrays.copyOf(whole, 5), Arrays.copyOfRange(whole, 5, whole.length)});
        assertEquals("P,1,2", run(command())[0]);
        assertEquals(1, commands.size());
    }

    @Test
    public void synBytesAreSkipped() {
        byte[] whole = reply("P");
        byte[] led = new byte[whole.length + 2];
        led[0] = led[1] = 0x16;
        System.arraycopy(whole, 0, led, 2, whole.length);
        peer(new byte[][]{{0x16}, led});
        assertEquals("P", run(command())[0]);
    }

    @Test
    public void constantsWithTooFewFieldsAreLeftOut() {
        // constants is static, so it is cleared to see only what this call adds.
        EnumConstants.constants.clear();
        // 22 comma-separated fields, where FiscalCashRegister's own list has 24.
        peer(new byte[][]{FiscalCashRegister.replyFrame((byte) 0x21, 128, "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22", OK)});
        new ThreadConnected(socket, new DeviceCommunication()).GetConstants();
        assertTrue(EnumConstants.constants.isEmpty());
        assertEquals(1, commands.size());
    }

    @Test
    public void aCancelledTaskSendsNoMoreFrames() throws IOException {
        task.cancelMainAsyncTask();
        task.doInBackground(command(), command());
        // The task is cancelled before doInBackground, so neither command frame reaches the
        // socket.
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
        assertTrue(progress.isEmpty());
    }
}
