/*
 * Plain holder of two long fields, fRepNo and bRepNo; no behaviour.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

public class TagCommandFilerRequestPreamble {
    long fRepNo;
    long bRepNo;
}
