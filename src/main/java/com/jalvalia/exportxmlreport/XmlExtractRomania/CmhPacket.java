/*
 * Groups the four ByteArray parts of a packet, each with its own cursor, in the order Packet
 * processes them.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

public class CmhPacket {
    public ByteArray header;
    public ByteArray payload;
    public ByteArray preamble;
    ByteArray crc;

    CmhPacket() {
        header = new ByteArray();
        preamble = new ByteArray();
        payload = new ByteArray();
        crc = new ByteArray();
    }
}
