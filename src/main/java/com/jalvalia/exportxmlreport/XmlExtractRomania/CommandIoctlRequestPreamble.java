/*
 * Holds a command byte and a dummy int, with no behavior.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

public class CommandIoctlRequestPreamble {
    byte cmd;
    int dummy;
}
