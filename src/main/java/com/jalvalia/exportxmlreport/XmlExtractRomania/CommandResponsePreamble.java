/*
 * Holds a Result value and a dummy int, with no behavior.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

public class CommandResponsePreamble {
    Result result;
    int dummy;
}
