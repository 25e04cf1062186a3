/*
 * Plain holder of two long fields, dummy1 and dummy2; no behaviour.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

public class TagCommandEndRequestPreamble {
    long dummy1;
    long dummy2;
};
