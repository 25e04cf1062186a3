/*
 * A cursor over a char buffer used as bytes: size is the logical end, currentIndex the position,
 * initialIndex the place BarrReset returns to, and forceAtEnd ends the array early. BarrEscape and
 * BarrUnescape pop one char from this array and push into another, adding or removing the
 * fragment.PROTO_ESC marker and XORing with fragment.PROTO_MASK. The BarrInsertTransformed methods
 * repeat these steps until this array is drained or the other one is full.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

import java.util.Arrays;

public class ByteArray {
    public char[] buf = new char [1024];
    public int size;
    int initialIndex;
    boolean forceAtEnd;
    public char newCharValue;
    public int currentIndex;

    /**
     * Clamps to size, so the cursor never passes the logical end; the low bound is handled by
     * BarrMovePointer.
     */
    char[] BarrSetPointer (int newPointerLocation) {
        currentIndex = (newPointerLocation > size) ? (size) : (newPointerLocation);
        return BarrGetCurrentPointer();
    }

    char[] BarrGetCurrentPointer () {
        // Returns a copy from the cursor to the end of buf, past size, so writes to it do not
        // reach buf; returns null when buf is null or the cursor is past size.
        return (currentIndex <= size && buf != null) ? (Arrays.copyOfRange(buf, currentIndex, buf.length)) : (null);
    }

    char[] BarrMovePointer (int step) {
        // For example, with size 10 and the cursor at 8, step 5 gives 13, clamped to 10; step -20
        // gives -12, raised to 0.
        int tempValue = currentIndex + step;
        tempValue = (tempValue < 0) ? (0) : (tempValue);

        return BarrSetPointer(tempValue);
    }

    char[] BarrInit (char[] buf, int size, int initialIndex)
    {
        this.buf = buf;
        this.size = size;
        this.initialIndex = initialIndex;

        return BarrReset();
    }

    char[] BarrReset(){
        forceAtEnd = false;

        return BarrSetPointer(initialIndex);
    }

    /**
     * Returns -1 when full or forced to end, else the new cursor.
     */
    int BarrPushBack(char value) {
        if (BarrAtEnd()) {

            return -1;
        }

        buf[currentIndex++] = value;

        return currentIndex;
    }

    boolean BarrAtEnd() {
        return
                (currentIndex == size) ||
                        (forceAtEnd);
    }

    /**
     * Moves chars from this array into the parameter named srcArray, which is the one written to;
     * the loop ends when this array is at end or a push fails, and this array's remaining count is
     * returned.
     */
    int BarrInsertTransformedUnescape(ByteArray srcArray){
        while(!BarrAtEnd()) {
            if (BarrUnescapeFn(srcArray) < 0) {
                break;
            }
        }

        return BarrGetRemaining();
    }

    int BarrInsertTransformedEscape(ByteArray srcArray){
        while(!BarrAtEnd()) {
            if(BarrEscapeFn(srcArray) < 0) {
                break;
            }
        }

        return BarrGetRemaining();
    }

    int BarrGetRemaining() {
        return forceAtEnd ? (0) : (size - currentIndex);
    }

    /**
     * A null buf yields '\0' chars while the cursor still advances; the popped char is left in
     * newCharValue.
     */
    int BarrPop() {
        if (BarrAtEnd()) {
            return -1;
        }

        if (buf == null) {
            newCharValue = '\0';
            currentIndex += 1;
        } else {
            newCharValue = buf[currentIndex++];
        }

        return currentIndex;
    }

    char[] BarrRewind(int step) {
        return BarrMovePointer(-step);
    }

    void BarrForceAtEnd() {
        forceAtEnd = true;
    }

    int BarrGetCount() {
        return currentIndex;
    }

    char[] BarrMoveToEnd() {
        return BarrSetPointer(size);
    }

    int BarrEscape(ByteArray dst, String skipList, int skipListSize){
        if (BarrPop() < 0) {
            // An empty source returns a non-negative value, so the caller's loop ends on its own
            // end check.
            return dst.currentIndex;
        }

        char c = newCharValue;
        int res;
        if ((skipList.indexOf(c) >= 0) && (skipList.indexOf(c) < skipListSize)) {
            if ((res = dst.BarrPushBack(fragment.PROTO_ESC)) < 0) {
                BarrRewind(1);

                return res;
            }
            // escaped character must fit right after the escape marker
            if ((res = dst.BarrPushBack((char)(c ^ fragment.PROTO_MASK))) < 0) {
                dst.BarrRewind(1);
                BarrRewind(1);
                dst.BarrForceAtEnd();
            }
        } else {
            if ((res = dst.BarrPushBack(c)) < 0) {
                BarrRewind(1);
            }
        }

        return res;
    }

    int BarrEscapeFn(ByteArray dst){
        // The whole escape set is used as the skip list.
        return BarrEscape(dst,
                fragment.PROTO_ESCAPE_SET, String.valueOf(fragment.PROTO_ESCAPE_SET).length());
    }

    int BarrUnescape(ByteArray dst, char escape, char mask) {
        int res;
        if (BarrPop() < 0) {
            return dst.currentIndex;
        }

        char c = newCharValue;
        if (escape == c) {
            if (BarrPop() < 0) {
                return dst.currentIndex;
            }

            // For example, ESC followed by X pushes X XOR mask; if dst is full, both chars are
            // rewound so the pair is reread later.
            c = (char)(newCharValue ^ mask);
            if ((res = dst.BarrPushBack(c)) < 0) {
                BarrRewind(2);
            }
        } else {
            if ((res = dst.BarrPushBack(c)) < 0) {
                BarrRewind(1);
            }
        }

        return res;
    }

    int BarrUnescapeFn(ByteArray dst) {
        return BarrUnescape(dst,
                fragment.PROTO_ESC, fragment.PROTO_MASK);
    }
}
