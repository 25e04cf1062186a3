/*
 * States of CmhRpcWorker; RpcWorker answers -1 for any except idle and both start states.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

enum WorkerStateT {
    WS_UNINITIALIZED,
    WS_IDLE,
    WS_START_RECEIVED,
    WS_START_RECEIVED_ESCAPE_NEXT,
    WS_STOP_RECEIVED,
    WS_PROCESSING,
    WS_ERROR
}
