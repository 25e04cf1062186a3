/*
 * Header bit masks: direction 0x10, command low four bits, status 0x20, reserved top two bits.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

public class Rpc {
    public static char HDR_DIR_MASK = 0x10;
    public static char HDR_COMMAND_MASK = 0x0f;
    public static char HDR_STATUS_MASK = 0x20;
    public static char HDR_RESERVED_MASK = 0xc0;
}
