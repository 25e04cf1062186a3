/*
 * Treats a CmhPacket as header, preamble, payload and CRC laid end to end. PktPutFragment fills
 * the parts in that order by unescaping an incoming fragment, and PktGetFragment drains them in
 * that order by escaping into an outgoing one. Count and remaining totals sum the four parts, and
 * each init method binds a buffer starting at 0, which PktReset returns to.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

public class Packet {
    void PktInitCRC (CmhPacket pkt, char[] buf, int size){
        pkt.crc.BarrInit(buf, size, 0);
    }

    void PktInitPayload (CmhPacket pkt, char[] buf, int size){
        pkt.payload.BarrInit(buf, size, 0);
    }

    void PktInitPreamble (CmhPacket pkt, char[] buf, int size){
        pkt.preamble.BarrInit(buf, size, 0);
    }

    void PktInitHeader (CmhPacket pkt, char[] buf, int size){
        pkt.header.BarrInit(buf, size, 0);
    }

    void PktReset (CmhPacket pkt){
        pkt.header.BarrReset();
        pkt.preamble.BarrReset();
        pkt.payload.BarrReset();
        pkt.crc.BarrReset();
    }

    /**
     * Each part takes chars until it is full or the fragment runs out; for example, with header 1,
     * preamble 8 and a fragment that unescapes to 5 chars, header gets 1 and preamble 4, returning
     * a count of 5.
     */
    int PktPutFragment (CmhPacket pkt, ByteArray barr) {
        if (!pkt.header.BarrAtEnd()) {
            barr.BarrInsertTransformedUnescape(pkt.header);
            if (PktAtEnd(pkt)) {
                return PktGetCount(pkt);
            }
        }

        if (!pkt.preamble.BarrAtEnd()) {
            barr.BarrInsertTransformedUnescape(pkt.preamble);
            if (PktAtEnd(pkt)) {
                return PktGetCount(pkt);
            }
        }

        if (!pkt.payload.BarrAtEnd()) {
            barr.BarrInsertTransformedUnescape(pkt.payload);
            if (PktAtEnd(pkt)) {
                return PktGetCount(pkt);
            }
        }

        if (!pkt.crc.BarrAtEnd()) {
            barr.BarrInsertTransformedUnescape(pkt.crc);
            if (PktAtEnd(pkt)) {
                return PktGetCount(pkt);
            }
        }

        return PktGetCount(pkt);
    }

    boolean PktAtEnd (CmhPacket pkt) {
        return pkt.header.BarrAtEnd()&& pkt.preamble.BarrAtEnd() && pkt.payload.BarrAtEnd() && pkt.crc.BarrAtEnd();
    }

    int PktGetRemaining (CmhPacket pkt) {
        return pkt.header.BarrGetRemaining() + pkt.preamble.BarrGetRemaining() + pkt.payload.BarrGetRemaining() + pkt.crc.BarrGetRemaining();
    }

    int PktGetCount (CmhPacket pkt) {
        // Sums the cursors, which equal the chars held because each part starts at 0.
        return pkt.header.BarrGetCount() + pkt.preamble.BarrGetCount() + pkt.payload.BarrGetCount() + pkt.crc.BarrGetCount();
    }

    /**
     * A part left with chars after filling barr means barr is full, so the remaining total is
     * returned at once; zero means every part has been sent.
     */
    int PktGetFragment (ByteArray barr, CmhPacket pkt){
        if (!pkt.header.BarrAtEnd()) {
            if (pkt.header.BarrInsertTransformedEscape(barr) > 0) {
                return PktGetRemaining(pkt);
            }
        }

        if (!pkt.preamble.BarrAtEnd()) {
            if (pkt.preamble.BarrInsertTransformedEscape(barr) > 0) {
                return PktGetRemaining(pkt);
            }
        }

        if (!pkt.payload.BarrAtEnd()) {
            if (pkt.payload.BarrInsertTransformedEscape(barr) > 0) {
                return PktGetRemaining(pkt);
            }
        }

        if (!pkt.crc.BarrAtEnd()) {
            if (pkt.crc.BarrInsertTransformedEscape(barr) > 0) {
                return PktGetRemaining(pkt);
            }
        }

        return PktGetRemaining(pkt);
    }

    /**
     * Marks the payload finished where its cursor stands, so at-end and remaining checks skip the
     * rest of it and the CRC part comes next.
     */
    void PktForcePayloadAtEnd (CmhPacket pkt){
        pkt.payload.BarrForceAtEnd();
    }
}
