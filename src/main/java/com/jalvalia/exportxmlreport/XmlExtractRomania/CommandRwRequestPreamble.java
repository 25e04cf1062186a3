/*
 * Holds a sector number and a count, with no behavior.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

public class CommandRwRequestPreamble {
    int sector;
    int count;
}
