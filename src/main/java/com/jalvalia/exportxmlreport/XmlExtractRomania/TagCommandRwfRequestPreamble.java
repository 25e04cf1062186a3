/*
 * Plain holder of two long fields, offset and len; no behaviour.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

public class TagCommandRwfRequestPreamble {
    long offset;
    long len;
}
