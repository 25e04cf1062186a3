/*
 * Builds and checks the framed byte messages exchanged with a Bluetooth device, and keeps the
 * connection the app shares. GetByteArray encodes text as cp1251 and frames it: MakeTransStart
 * writes the 0x01 start, length, sequence and command, then MakeTransEnd adds the 0x05 marker, a
 * four-character sum from MakeBCC and PutBCC, and the 0x03 end. GetData checks a reply's markers,
 * sequence, command, length and sum, turns its status bytes into error text via CheckForErrors,
 * and returns its data field. Device and socket are static and shared by all instances, while each
 * instance keeps its own sequence counter.
 */
package com.jalvalia.exportxmlreport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.support.annotation.NonNull;
import com.google.common.primitives.Bytes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class DeviceCommunication {

    /**
     * Static, so every instance and both adapters see the same device and socket; the adapter's
     * disconnect click sets both back to null.
     */
    private static BluetoothDevice currentDevice;
    private static BluetoothSocket bluetoothSocket;
    private char currentCommand;
    /**
     * Last sequence number used; it starts at 0x20, so the first frame built by an instance
     * carries 0x21.
     */
    private int transSeq = 0x20;
    /**
     * Holds a ready-to-send frame built by CheckForErrors for a fourth-status-byte error code; it
     * stays null until such an error is seen and later replies do not reset it.
     */
    byte[] errorByte3 = null;
    private String errors = "";

    DeviceCommunication(){

    }

    static BluetoothDevice getCurrentDevice() {
        return currentDevice;
    }

    static void setCurrentDevice(BluetoothDevice currentDevice) {
        DeviceCommunication.currentDevice = currentDevice;
    }

    static BluetoothSocket getBluetoothSocket() {
        return bluetoothSocket;
    }

    static void setBluetoothSocket(BluetoothSocket bluetoothSocket) {
        DeviceCommunication.bluetoothSocket = bluetoothSocket;
    }

    char getCurrentCommand() {
        return currentCommand;
    }

    void setCurrentCommand(char currentCommand) {
        this.currentCommand = currentCommand;
    }

    /**
     * Fills header bytes 0-3 of a frame. DataLen is the index just past the payload, that is 4
     * plus the payload length, and it is sent offset by 0x20, so a 2-byte payload gives LEN 0x26.
     */
    void MakeTransStart(char[] TSBuf, int CodeCMD, int DataLen) {
        int hour, second;
        Calendar now = Calendar.getInstance();
        if (TSBuf.length <= 0) {
            return;
        }
        TSBuf[0] = 0x01;
        TSBuf[1] = (char) (DataLen + 0x20); // LEN
        hour = now.get(Calendar.HOUR);
        second = now.get(Calendar.SECOND);
        // After 0xFF has been used, the next call restarts at 0x21, so sequence numbers cycle
        // through 0x21..0xFF.
        if (transSeq >= 255) {
            transSeq = 0x21;
        } else if (transSeq == 0) {
            transSeq = 0x21 + hour + second;
        } // Sequence
        else {
            transSeq++;
        }
        TSBuf[2] = (char) transSeq; // SEQ
        TSBuf[3] = (char) CodeCMD; // CMD
    }

    /**
     * Dereferences currentDevice directly, so setCurrentDevice must have been given a device
     * first.
     */
    static String GetName(){
        return currentDevice.getName();
    }

    /**
     * Appends the trailer after the payload and returns the index of the final 0x03, so the frame
     * is that index plus one bytes long. With DataLen 6, the 0x05 lands at 6, the sum at 7-10 and
     * the 0x03 at 11. The += on the marker and sum slots expects them to be zero, as they are in a
     * fresh buffer.
     */
    int MakeTransEnd(char[] TEBuf, int DataLen) {
        int LToEF1; // Length to EF1
        int bcc;
        if (TEBuf.length <= 0) {
            return 0;
        }
        if (DataLen < 0) {
            return 0;
        }
        LToEF1 = DataLen + 1;
        TEBuf[DataLen] += 0x05; // 0x05, ECS, trans end
        bcc = MakeBCC(TEBuf, LToEF1);
        PutBCC(bcc, TEBuf, LToEF1);
        LToEF1 += 4;
        TEBuf[LToEF1] = 0x03;
        return LToEF1;
    }

    /**
     * Sums the chars from index 1 up to LToEF1-1. The start byte is left out, while LEN, SEQ, CMD,
     * the payload and the 0x05 are included.
     */
    private int MakeBCC(char[] TBBuf, int LToEF1) {
        int gen = 0, elen;
        elen = TBBuf.length;
        if (elen <= 1) {
            return 0;
        }
        for (int i = 1; i < LToEF1; i++) {
            gen += TBBuf[i];
        }
        return gen;
    }

    /**
     * Writes the low 16 bits of bcc as four characters, most significant nibble first, each nibble
     * plus 0x30. Nibbles 10-15 thus become ':' to '?' rather than A-F, so a sum of 0x01AB is
     * written as "01:;".
     */
    private void PutBCC(int bcc, char[] TBBuf, int LToEF1) {
        int LLt;
        if (TBBuf.length <= 0) {
            return;
        }
        for (int i = 3; i >= 0; i--) {
            LLt = bcc & 0x0f;
            TBBuf[i + LToEF1] += LLt + 0x30; // 4 bits add 48("0") to get
            // ASCII
            bcc = bcc >> 4;
        }
    }

    /**
     * Payload chars start at index 4, after the header. With a 1024-char buffer, the payload plus
     * the 10 framing bytes (4 header, 0x05, 4 sum, 0x03) must fit.
     */
    public byte[] GetByteArray(StringBuilder data, int command) {
        int DataLen, i;
        char[] OutBuf = new char[1024];
        byte[] encodingBytes, byteArray = new byte[300];
        try {
            byteArray = data.toString().getBytes("cp1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } // cp1251
        DataLen = 4; // Each trans begins i=4, 4bytes
        for (byte dataByte : byteArray) {
            // Particular important here is to check the variable "dataByte" is less than 0
            if (dataByte < 0) {
                OutBuf[DataLen] = (char) (dataByte + 256);
            } // Signed --> Unsigned
            else {
                OutBuf[DataLen] = (char) dataByte;
            }
            DataLen++;
        }
        // The header is written after the payload copy because LEN depends on the final DataLen.
        MakeTransStart(OutBuf, command, DataLen);
        i = MakeTransEnd(OutBuf, DataLen);
        // Copies back only the frame's bytes; the char-to-byte cast keeps the low 8 bits, which
        // undoes the unsigned conversion above.
        encodingBytes = new byte[i + 1];
        for (int j = 0; j < encodingBytes.length; j++) {
            encodingBytes[j] = (byte) OutBuf[j];
        }
        return encodingBytes;
    }

    /**
     * Expects a reply laid out as 01 LEN SEQ CMD data 04 status 05 sum(4) 03, and finds each
     * marker by its first occurrence. On any failure it sets errors and returns an empty string.
     * On success, errors holds the status-bit messages and the data field is decoded from
     * Windows-1251.
     */
    String GetData(final byte[] bytes, final byte seq, final byte cmd) throws UnsupportedEncodingException {
        if (bytes.length <= 0) {
            errors = EnumConstants.ERROR_NOT_CORRECT_FORMAT;
            return "";
        }
        if (!Bytes.contains(bytes, (byte) 0x01) || !Bytes.contains(bytes, (byte) 0x03))
        {
            errors = EnumConstants.ERROR_NOT_CORRECT_FORMAT;
            return "";
        }
        if (!Bytes.contains(bytes, (byte) 0x04) || !Bytes.contains(bytes, (byte) 0x05))
        {
            errors = EnumConstants.ERROR_NOT_CORRECT_FORMAT;
            return "";
        }
        // Exactly four sum characters must sit between the 0x05 and the 0x03.
        if (Bytes.indexOf(bytes, (byte) 0x03) - Bytes.indexOf(bytes, (byte) 0x05) - 1 != 4)
        {
            errors = EnumConstants.ERROR_NOT_CORRECT_FORMAT;
            return "";
        }
        // check SEQ and CMD
        if (bytes[2] != seq || (bytes[3] != cmd))
        {
            errors = EnumConstants.ERROR_NOT_CORRECT_FORMAT;
            return "";
        }
        // check bcc checksum
        byte[] checksum = Arrays.copyOfRange(bytes, Bytes.indexOf(bytes, (byte)0x05)+1, Bytes.indexOf(bytes, (byte)0x03));
        // LEN minus 0x20 must equal the distance from the 0x01 to the 0x05; because the comparison
        // is made on bytes, only the low 8 bits count.
        if ((byte) (Bytes.indexOf(bytes, (byte) 0x05) - Bytes.indexOf(bytes, (byte) 0x01)) != (byte) (bytes[1] - 0x20)) { // LEN

            errors = EnumConstants.ERROR_NOT_CORRECT_FORMAT;
            return "";
        }
        int bcc = 0;
        // Recomputes the sum the way MakeBCC does, from index 1 through the 0x05 inclusive,
        // treating each byte as unsigned.
        byte[] sumArray = Arrays.copyOfRange(bytes, 1, Bytes.indexOf(bytes, (byte) 0x05) + 1);
        for (byte aSumArray : sumArray) {
            if (aSumArray < 0) {
                bcc += (256 + aSumArray);
            } else {
                bcc += aSumArray;
            }
        }
        int index = 0;
        // Converts the low 16 bits of the sum to hex, as PutBCC writes them, then subtracts 7 from
        // A..F so they match the ':'..'?' digits PutBCC produces ('A' - 7 = ':').
        char[] hex = String.format("%04X",bcc & 0xFFFF).toCharArray();
        while (index < 4) {
            if (hex[index] > '9') {
                hex[index] -= 7;
            } // A-F
            if (checksum[index] != hex[index]) {
                errors = EnumConstants.ERROR_NOT_CORRECT_CHECKSUM + "\n";
                return "";
            }
            index++;
        }
        // check the error codes
        byte[] stats = Arrays.copyOfRange(bytes, Bytes.indexOf(bytes, (byte)0x04)+1, Bytes.indexOf(bytes, (byte)0x05));
        String statusBits = "";
        // Each status byte becomes eight '0'/'1' characters, most significant bit first: 0x81
        // gives "10000001". Position 8*k+j is therefore bit 7-j of status byte k.
        for (byte stat : stats) {
            statusBits += String.format("%8s", Integer.toBinaryString(stat & 255)).replace(' ', '0');
        }
        // CheckForErrors may also set errorByte3 as a side effect.
        errors = CheckForErrors(statusBits.toCharArray());
        // extract the data field
        return new String(Arrays.copyOfRange(bytes, 4, Bytes.indexOf(bytes, (byte)0x04)), "Windows-1251");
    }

    /**
     * Walks the bits by position across all status bytes. A set bit that has a named message is
     * listed, unless it is the first bit of its byte. Any other set bit at a position that
     * BytePositionIsError accepts gets the generic unknown-error text with its position.
     */
    private String CheckForErrors(char[] statusBits)
    {
        int position = 0;
        String err = "";
        for (char bit : statusBits) {
            if (bit == '1' && (position % 8) != 0 && EnumConstants.ErrorBytes.intToErrorBytes(position) != null)
            {
                err += EnumConstants.ErrorBytes.intToErrorBytes(position) + "\n";
            }
            else if (bit == '1' && EnumConstants.BytePositionIsError(position))
            {
                err += App.getContext().getString(R.string.unknown_error_in_byte) + String.valueOf(position) + ".";
            }
            position++;
        }
        // Bits 25-31, the low seven bits of the fourth status byte, form an error number, so a
        // reply that reaches this point needs at least four status bytes for substring to succeed.
        // For example, 0000101 gives 5. When any of these bits is set, err is replaced, and the
        // messages gathered above are dropped.
        if (new String(statusBits).substring(25, 32).contains("1"))
        {
            final int digit = Integer.parseInt(new String(statusBits).substring(25, 32), 2);
            errorByte3 = GetErrorMessage(digit);
            err = EnumConstants.Errors3thByte.intToErrors3thBytes(digit);
        }
        return err;
    }

    /**
     * Goes through GetByteArray, so building this frame also advances transSeq.
     */
    private byte[] GetErrorMessage(int referenceNum)
    {
        // The payload is referenceNum as decimal text.
        return GetByteArray(new StringBuilder(String.valueOf(referenceNum)), 0xae);
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    /**
     * One device row for the list: title, address, type and a selection flag. Neither constructor
     * sets isSelected to true, so rows start unselected.
     */
    static class LineMenu {

        private String address;
        private String title;
        private TypeOfDevices typeOfDevices;
        private boolean isSelected;

        LineMenu(String name, String mac, String deviceClass, TypeOfDevices typeOfDevices){
            this.title = name;
            this.typeOfDevices = typeOfDevices;
            this.address = mac;
        }

        LineMenu(){
            this.isSelected = false;
        }

        String getTitle( ){
            return title;
        }

        String getAddress() {
            return address;
        }

        int getAssociatedDrawable(){
            return typeOfDeviceDrawable(this.typeOfDevices);
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        /**
         * Returns the same drawable for every type, so the type never changes the icon.
         */
        private static int typeOfDeviceDrawable(TypeOfDevices type){
            return R.drawable.bluetooth;
        }

        enum TypeOfDevices{
            PRINTER,AUDIO_VIDEO,COMPUTER,IMAGING,PHONE,TOY,UNCATEGORIZED;

            /**
             * Matches the exact, case-sensitive name. An unknown name or null falls back to
             * UNCATEGORIZED instead of throwing, as valueOf would.
             */
            public static TypeOfDevices permissiveValueOf(String name){
                for (TypeOfDevices typeOfDevices:values()) {
                    if (typeOfDevices.name().equals(name))
                        return typeOfDevices;
                }
                return UNCATEGORIZED;
            }
        }

    }

    static class LineMenuAdapter extends ArrayAdapter<LineMenu> {

        LineMenuAdapter(Context context, ArrayList<LineMenu> arrayListMenuLines) {
            // Resource id 0 is passed because getView inflates its own layout.
            super(context, 0, arrayListMenuLines);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            LineMenu line = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.block_layout_bluetooth_device, parent, false);
            }
            // Lookup view for data population
            TextView tvTitle = convertView.findViewById(R.id.txtTitle);
            TextView tvDescription = convertView.findViewById(R.id.txtDescription);
            // Populate the data into the template view using the data object
            if (line != null){
                tvTitle.setText(line.getTitle());
                tvDescription.setText(line.getAddress());
                final ImageView image = convertView.findViewById(R.id.iconBluetoothImage);
                if (line.isSelected()){
                    image.setImageResource(R.drawable.bluetooth_icon_blue);
                    // Closes both streams and then the socket, and clears the shared device and
                    // socket even if closing fails. The row's isSelected flag is left as it is, so
                    // a later getView draws the row blue again.
                    image.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            try {
                                if (getBluetoothSocket() != null){
                                    getBluetoothSocket().getInputStream().close();
                                    getBluetoothSocket().getOutputStream().close();
                                    getBluetoothSocket().close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            setBluetoothSocket(null);
                            setCurrentDevice(null);
                            image.setImageResource(R.drawable.bluetooth_icon_grey);
                        }
                    });
                } else {
                    image.setImageResource(R.drawable.bluetooth_icon_grey);
                    // Cleared so that a recycled view which showed a selected row does not keep
                    // its disconnect handler.
                    image.setOnClickListener(null);
                }
            }
            // Return the completed view to render on screen
            return convertView;
        }
    }

}
