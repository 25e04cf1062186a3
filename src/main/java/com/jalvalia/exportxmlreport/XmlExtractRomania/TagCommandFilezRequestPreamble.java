/*
 * Plain holder of two long fields, dummy and zRepNo; no behaviour.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

public class TagCommandFilezRequestPreamble {
    long dummy;
    long zRepNo;
}
