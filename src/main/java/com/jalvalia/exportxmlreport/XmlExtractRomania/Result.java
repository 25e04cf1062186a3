/*
 * Lists the result codes a response preamble can carry: RES_OK and four failures.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

enum Result {
    RES_OK,
    RES_ERROR,
    RES_WRITE_PROTECTED,
    RES_NOT_READY,
    RES_INVALID_PARAMETER
}
