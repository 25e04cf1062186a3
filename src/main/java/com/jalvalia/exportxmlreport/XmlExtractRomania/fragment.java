/*
 * Framing markers: '~' starts a frame, '|' ends it, '}' marks an escaped byte.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

public class fragment {
    public static char PROTO_START = '~';
    public static char PROTO_STOP = '|';
    public static char PROTO_ESC = '}';
    public static char PROTO_MASK = ' '; // 32

    public static String PROTO_ESCAPE_SET = "\\x7E\\x7C\\x7D";

}
