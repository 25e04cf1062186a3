package com.jalvalia.exportxmlreport;

import java.util.HashMap;
import java.util.Map;

/**
 * Device constants read by ThreadConnected.GetConstants, the error texts, and the meaning of the
 * status bytes of a reply. Status bits are numbered as DeviceCommunication.CheckForErrors reads
 * them: most significant bit first, 8 to a byte, so position 0 is bit 7 of the first status byte.
 * A device keeps bit 7 of every status byte set, so those positions are never errors; the low 7
 * bits of status byte 3 carry an error code (Errors3thByte).
 */
public class EnumConstants {

    static Map<String, Integer> constants = new HashMap<>();
    static int NUMBER_OF_USERS;

    static final String ERROR_NOT_CORRECT_FORMAT = "The reply of the device is not in the correct format.";
    static final String ERROR_NOT_CORRECT_CHECKSUM = "The checksum of the reply is not correct.";
    static final String ERROR_NO_RESPONSE = "The device does not respond.";
    static final String ERROR_NO_DATA_OR_INCORRECT_INPUT = "No data or incorrect input.";

    /**
     * True for every status bit that reports an error, that is every bit but bit 7 of a byte.
     */
    static boolean BytePositionIsError(int position) {
        return position % 8 != 0;
    }

    enum ErrorBytes {
        GENERAL_ERROR(2, "General error."),
        MECHANISM_FAILURE(3, "Printing mechanism failure."),
        CLOCK_NOT_SET(5, "The clock is not set."),
        INVALID_COMMAND(6, "Invalid command."),
        SYNTAX_ERROR(7, "Syntax error in the data."),
        COMMAND_NOT_PERMITTED(14, "The command is not permitted."),
        OVERFLOW(15, "Overflow during the command."),
        FISCAL_MEMORY_ERROR(18, "Fiscal memory error."),
        FISCAL_MEMORY_FULL(20, "The fiscal memory is full."),
        OUT_OF_PAPER(23, "Out of paper.");

        private final int position;
        private final String message;

        ErrorBytes(int position, String message) {
            this.position = position;
            this.message = message;
        }

        /**
         * The message of the status bit at this position, or null where the bit has none.
         */
        static String intToErrorBytes(int position) {
            for (ErrorBytes errorBytes : values()) {
                if (errorBytes.position == position)
                    return errorBytes.message;
            }
            return null;
        }
    }

    enum Errors3thByte {
        WRONG_PARAMETER(1, "Wrong parameter."),
        WRONG_DATE(2, "Wrong date or time."),
        NO_REPORTS_IN_RANGE(3, "No reports in the selected range."),
        FISCAL_MEMORY_READ_ERROR(4, "The fiscal memory can not be read."),
        NOT_FISCALIZED(5, "The device is not fiscalized.");

        private final int code;
        private final String message;

        Errors3thByte(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * The message of an error code from status byte 3; a code with no message is named.
         */
        static String intToErrors3thBytes(int code) {
            for (Errors3thByte error : values()) {
                if (error.code == code)
                    return error.message;
            }
            return "Device error code " + code + ".";
        }
    }
}
