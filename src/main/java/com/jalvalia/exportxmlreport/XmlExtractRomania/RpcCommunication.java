/*
 * Command codes 1 through 8, stored as chars; every value fits within the four low bits that
 * Rpc.HDR_COMMAND_MASK selects.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

 public class RpcCommunication {
         public static char RPC_CMD_WRITE = 1;
         public static char RPC_CMD_READ = 2;
         public static char RPC_CMD_IOCTL = 3;
         public static char RPC_CMD_FILEZ_START = 4;
         public static char RPC_CMD_FILEZ_END = 5;
         public static char RPC_CMD_FILER_START = 6;
         public static char RPC_CMD_FILER_END = 7;
         public static char RPC_CMD_END_TRANS = 8;
}
