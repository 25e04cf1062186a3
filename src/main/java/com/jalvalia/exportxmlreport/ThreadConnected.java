/*
 * Sends request bytes over a Bluetooth socket and reads back replies in the background, leaving
 * decoding and error tracking to the shared DeviceCommunication. doInBackground writes each buffer
 * through WriteAndRead and retries up to three times. When errorByte3 is set, it also sends that
 * follow-up request, then hands the reply, a 1-based index and the error text to publishProgress.
 * The reply path in read(seq, cmd, buffer) joins split packets through globalArray, skips SYN
 * bytes and waits 100 ms for more data, recursing until a reply is decoded or fails. The static
 * onlyWrite, shared across all instances, turns every exchange into a write with no read.
 */
package com.jalvalia.exportxmlreport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.SystemClock;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;

public class ThreadConnected extends AsyncTask<byte[], String, Void> {

    /**
     * Static, so it applies to every instance and subclass at once; while true, WriteAndRead
     * returns the success string right after writing and never reads.
     */
    public static boolean onlyWrite = false;
    /**
     * Start of a reply that failed to decode as complete; while non-null, the next chunk read is
     * appended to it before decoding, and it is cleared once a reply is kept.
     */
    private byte[] globalArray;

    private InputStream connectedInputStream;
    private final OutputStream connectedOutputStream;
    /**
     * Raised by cancelMainAsyncTask and checked only before each buffer in the multi-buffer loop;
     * cleared when that check stops the loop.
     */
    private boolean cancelNow = false;
    private final DeviceCommunication deviceCommunication;

    /**
     * If either stream getter throws, the error is only printed and both stream fields stay null,
     * so later reads and writes fail with NullPointerException, which the callers catch and report
     * as ERROR_NO_RESPONSE.
     */
    protected ThreadConnected(BluetoothSocket socket, DeviceCommunication deviceCommunication) {
        this.deviceCommunication = deviceCommunication;

        InputStream in = null;
        OutputStream out = null;

        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        connectedInputStream = in;
        connectedOutputStream = out;
    }

    /**
     * Bytes 2 and 3 of the request are taken as sequence and command and passed on so the reply
     * can be matched against them; a request shorter than four bytes throws before anything is
     * written and ends as ERROR_NO_RESPONSE with an empty result.
     */
    private String WriteAndRead(byte[] buffer, int count) {
        try {
            /** throw Exception if connection lost **/
            byte seq = buffer[2];
            byte cmd = buffer[3];
            connectedOutputStream.write(buffer, 0, count);
            /** if only write is needed **/
            if (onlyWrite) {
                return App.getContext().getString(R.string.success);
            } else {
                return read(seq, cmd, buffer);
            }
        } catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            deviceCommunication.setErrors(EnumConstants.ERROR_NO_RESPONSE);
        }
        return "";
    }

    /**
     * enable() only requests that Bluetooth be turned on and returns at once, so the bonded set
     * read just after may still be empty; the address match ignores case, and null is returned
     * when no paired device matches.
     */
    public static BluetoothDevice getDevice(String deviceMacAddress) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If bluetooth is not enabled, attempt to enable it.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        // Select a device from the list of paired devices.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equalsIgnoreCase(deviceMacAddress)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Decodes one reply from at most 1024 bytes per read, choosing a branch by the count read and
     * the first byte; returns the decoded text, or "" with the error recorded in
     * deviceCommunication.
     */
    private String read(byte seq, byte cmd, byte[] buffer) {
        try {
            byte[] readBuffer = new byte[1024];
            int available = connectedInputStream.read(readBuffer);
            if (available != -1) {
                if (available > 1) {
                    // A chunk is decoded here when it starts with 0x01 or when a partial packet is
                    // waiting, so continuation chunks that start with any byte are accepted.
                    if ((readBuffer[0] == 0x01 || globalArray != null)) {
                        byte[] sub = Arrays.copyOfRange(readBuffer, 0, available);
                        String result;
                        if (globalArray != null) {
                            // Clears the error left by the earlier partial decode before the
                            // joined bytes are decoded, so the format check below judges only this
                            // decode.
                            deviceCommunication.setErrors("");
                            sub = Bytes.concat(globalArray, sub);
                            result = deviceCommunication.GetData(sub, seq, cmd);
                        } else {
                            result = deviceCommunication.GetData(sub, seq, cmd);
                        }

                        // keep incomplete packet and read the rest
                        if (deviceCommunication.getErrors().equals(EnumConstants.ERROR_NOT_CORRECT_FORMAT)
                                && sub[0] == 0x01
                                && sub[sub.length - 1] != 0x03) {
                            // Example: a 1024-byte chunk starting with 0x01 and ending mid-packet
                            // is kept; a following 300-byte read is appended and all 1324 bytes
                            // are decoded again.
                            globalArray = sub;
                            return read(seq, cmd, buffer);
                        }
                        // Every other outcome drops the pending bytes, so the next reply starts
                        // fresh.
                        globalArray = null;

                        return result;
                    } else {
                        // Leading SYN bytes are dropped one at a time; each copy stops at
                        // available, so the array shrinks toward the real data length, and only
                        // the bytes read are decoded.
                        while (readBuffer.length > 0 && readBuffer[0] == 0x16) {                  //DEC SYN
                            readBuffer = Arrays.copyOfRange(readBuffer, 1, available);
                            available--;
                        }

                        // After stripping, the array length equals available, so this decodes only
                        // when more than one real byte is left.
                        if (readBuffer.length > 1) {
                            return deviceCommunication.GetData(Arrays.copyOf(readBuffer, available), seq, cmd);
                        } else {
                            /** read second packet or tail **/
                            SystemClock.sleep(100L);
                            return read(seq, cmd, buffer);
                        }
                    }
                } else if (available == 1 && readBuffer[0] == 0x16) {                  //DEC SYN
                    //read second packet or tail
                    SystemClock.sleep(100L);
                    return read(seq, cmd, buffer);
                } else if (available == 1 && readBuffer[0] == 0x15) {                  //DEC NAK
                    deviceCommunication.setErrors(EnumConstants.ERROR_NO_RESPONSE);
                } else if (available <= 0) {
                    // A read of zero bytes resends the whole request and reads again.
                    return WriteAndRead(buffer, buffer.length);
                }
            } else {
                // -1 means the stream has ended; this message is a literal rather than one of the
                // EnumConstants errors.
                deviceCommunication.setErrors("Error! Connection lost.");
                return "";
            }

        } catch (IOException | NullPointerException e) {
            deviceCommunication.setErrors(EnumConstants.ERROR_NO_RESPONSE);
        }
        return "";
    }

    /**
     * Polls available() every 20 ms for up to 20 seconds, then reads in one call exactly the bytes
     * reported at that moment. If nothing arrives, the array has length zero, read returns 0 and
     * null is returned; null also comes back after an exception, with ERROR_NO_RESPONSE set.
     */
    protected byte[] read() {
        try {
            int availableAll = 0;
            long startTime = System.currentTimeMillis();
            do {
                int available = connectedInputStream.available();

                if (available > 0) {
                    availableAll = available;
                    break;
                }
                SystemClock.sleep(20);
            } while (System.currentTimeMillis() - startTime <= 20 * 1000);
            byte[] message = new byte[availableAll];
            if (connectedInputStream.read(message, 0, availableAll) > 0) {
                return message;
            }
        } catch (IOException | NullPointerException e) {
            deviceCommunication.setErrors(EnumConstants.ERROR_NO_RESPONSE);
        }
        return null;
    }

    @Override
    protected Void doInBackground(byte[]... buffers) {
        int count = 0;
        // One slot per buffer, but count advances only for non-null, non-empty buffers, so buffers
        // {A, null, B} publish indexes 1 and 2.
        String[] myFeedback = new String[buffers.length];

        if (buffers.length > 1) {
            for (final byte[] buffer : buffers) {
                if (buffer != null && buffer.length > 0) {
                    // Cancellation is checked only here, before each non-empty buffer.
                    if (isCancelled() || cancelNow) {
                        cancelNow = false;
                        break;
                    }
                    int cntTry = 0;
                    do {
                        // Repeats while any error text is set and the reply is empty, for at most
                        // three attempts; for example, an empty reply with ERROR_NO_RESPONSE
                        // followed by a decoded reply stops after two.
                        myFeedback[count] = WriteAndRead(buffer, buffer.length);
                        cntTry++;
                    } while ((deviceCommunication.getErrors().equals(EnumConstants.ERROR_NO_RESPONSE) || !deviceCommunication.getErrors().isEmpty()) &&
                            cntTry != 3 && myFeedback[count].length() == 0);

                    // A non-null errorByte3 holds a follow-up request; the current command is set
                    // to '_' while it is sent and restored afterwards, so later buffers run under
                    // the saved command.
                    if (deviceCommunication.errorByte3 != null) {
                        char savedCommand = deviceCommunication.getCurrentCommand();
                        deviceCommunication.setCurrentCommand('_');
                        String errorString = deviceCommunication.getErrors();
                        byte[] errorRequest = deviceCommunication.errorByte3;
                        String errorReply = WriteAndRead(errorRequest, errorRequest.length);
                        // The follow-up reply is appended to the error text after the
                        // error_with_dot string, unless it contains the text from
                        // intToErrorBytes(6).
                        if (!errorReply.contains(EnumConstants.ErrorBytes.intToErrorBytes(6))) {
                            errorString += App.getContext().getString(R.string.error_with_dot) + errorReply;
                        }
                        // Cleared so the next buffer does not resend the follow-up request.
                        deviceCommunication.errorByte3 = null;
                        count++;

                        // Publishes the reply, the 1-based count of sent buffers and the error
                        // text; AsyncTask delivers them to onProgressUpdate on the UI thread.
                        publishProgress(myFeedback[count - 1], String.valueOf(count), errorString);
                        deviceCommunication.setCurrentCommand(savedCommand);
                    } else {
                        String errorString = deviceCommunication.getErrors();
                        count++;
                        publishProgress(myFeedback[count - 1], String.valueOf(count), errorString);
                    }
                }
            }
        } else {
            // A single buffer runs the same retry and follow-up steps without the null, empty or
            // cancel checks, and always reports index 1.
            int cntTry = 0;
            do {
                myFeedback[count] = WriteAndRead(buffers[0], buffers[0].length);
                cntTry++;
            } while ((deviceCommunication.getErrors().equals(EnumConstants.ERROR_NO_RESPONSE) || !deviceCommunication.getErrors().isEmpty()) &&
                    cntTry != 3 && myFeedback[count].length() == 0);

            if (deviceCommunication.errorByte3 != null) {
                char savedCommand = deviceCommunication.getCurrentCommand();
                deviceCommunication.setCurrentCommand('_');
                String errorString = deviceCommunication.getErrors();
                byte[] errorRequest = deviceCommunication.errorByte3;
                String errorReply = WriteAndRead(errorRequest, errorRequest.length);
                if (!errorReply.contains(EnumConstants.ErrorBytes.intToErrorBytes(6))) {
                    errorString += App.getContext().getString(R.string.error_with_dot) + errorReply;
                }
                deviceCommunication.errorByte3 = null;
                publishProgress(myFeedback[0], String.valueOf(1), errorString);
                deviceCommunication.setCurrentCommand(savedCommand);
            } else {
                String errorString = deviceCommunication.getErrors();
                publishProgress(myFeedback[0], String.valueOf(1), errorString);
            }
        }
        return null;
    }

    // to get constants
    void GetConstants() {
        // Runs only while EnumConstants.constants is empty, so the first parsed reply is kept for
        // the whole process; sends the request GetByteArray builds from an empty body and 128, up
        // to three times, until a reply is non-empty.
        if (EnumConstants.constants.isEmpty()) {
            byte[] buff = deviceCommunication.GetByteArray(new StringBuilder(""), 128);
            int cntTry = 0;
            String strMsg;
            do {
                strMsg = WriteAndRead(buff, buff.length);
                cntTry++;
            } while (strMsg.equals("") && cntTry != 3);

            // Limit -1 keeps trailing empty fields, so token positions stay fixed even when the
            // reply ends with empty values.
            String[] tokens = strMsg.split(",", -1);

            // Index 22 is read below, so more than 22 tokens are needed.
            if (tokens.length > 22) {
                // Token 20 feeds both NUMBER_OF_USERS and usersCnt; a non-numeric token makes
                // Integer.valueOf throw NumberFormatException, which is not caught here.
                EnumConstants.NUMBER_OF_USERS = Integer.valueOf(tokens[20]);

                EnumConstants.constants.put("grLogoW", Integer.valueOf(tokens[0]));
                EnumConstants.constants.put("grLogoH", Integer.valueOf(tokens[1]));
                EnumConstants.constants.put("payCnt", Integer.valueOf(tokens[2]));
                EnumConstants.constants.put("taxesCnt", Integer.valueOf(tokens[3]));
                EnumConstants.constants.put("prnLineLen", Integer.valueOf(tokens[8]));
                EnumConstants.constants.put("cmtLineLen", Integer.valueOf(tokens[9]));
                EnumConstants.constants.put("namesLen", Integer.valueOf(tokens[10]));
                EnumConstants.constants.put("namesPaymentsLen", Integer.valueOf(tokens[21]));
                EnumConstants.constants.put("departmentsCnt", Integer.valueOf(tokens[15]));
                EnumConstants.constants.put("articlesCnt", Integer.valueOf(tokens[16]));
                EnumConstants.constants.put("usersCnt", Integer.valueOf(tokens[20]));
                EnumConstants.constants.put("fuelsCnt", Integer.valueOf(tokens[22]));
            }
        }
    }

    /**
     * Sets the current command to 'S' before building and sending the request, retrying up to
     * three times while the reply is empty.
     */
    void GetParamInfo() {
        deviceCommunication.setCurrentCommand('S');
        byte[] buff = deviceCommunication.GetByteArray(new StringBuilder("S"), 160);
        int cntTry = 0;
        String strMsg;
        do {
            strMsg = WriteAndRead(buff, buff.length);
            cntTry++;
        } while (strMsg.equals("") && cntTry != 3);

        if (strMsg.contains(",")) {
            strMsg.split(",", -1);
        }
    }

    /**
     * cancel(true) marks the task cancelled and interrupts its thread; cancelNow also stops the
     * multi-buffer loop at its next check.
     */
    void cancelMainAsyncTask() {
        super.cancel(true);
        this.cancel(true);
        cancelNow = true;
    }
}
