/*
 * Runs ThreadConnected's command calls against the simulated register set up by AppTest. Each test
 * gets a fresh RFCOMM socket to the register's serial port service and a DeviceCommunication.
 * After each call, the tests read the error text and the current command from that
 * DeviceCommunication, or the statics in EnumConstants.
 */
package com.jalvalia.exportxmlreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;

/** ThreadConnected's package calls against the fiscal cash register. */
public class DeviceCallsTest extends AppTest {

    private final DeviceCommunication communication = new DeviceCommunication();
    private ThreadConnected calls;

    @Before
    public void open() throws Exception {
        calls = new ThreadConnected(register.getDevice().createRfcommSocketToServiceRecord(FiscalCashRegister.SERIAL_PORT), communication);
    }

    @Test
    public void constantsComeFromCommand128() {
        calls.GetConstants();
        // The command 128 reply fills twelve entries in EnumConstants.constants, plus the user
        // count.
        assertEquals(30, EnumConstants.NUMBER_OF_USERS);
        assertEquals(Integer.valueOf(384), EnumConstants.constants.get("grLogoW"));
        assertEquals(Integer.valueOf(16), EnumConstants.constants.get("namesPaymentsLen"));
        assertEquals(12, EnumConstants.constants.size());
    }

    @Test
    public void paramInfoSendsCommand160AndReadsItsReply() {
        // Status position 14 maps to COMMAND_NOT_PERMITTED, so that message with a trailing
        // newline is the only error.
        register.statusBit = 14;
        calls.GetParamInfo();
        assertEquals('S', communication.getCurrentCommand());
        assertEquals("The command is not permitted.\n", communication.getErrors());
    }

    @Test
    public void getDeviceFindsTheBondedDeviceWhateverTheCase() {
        // The adapter starts off here; getDevice switches it back on and matches the address
        // ignoring case, while an unbonded address gives null.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertSame(register.getDevice(), ThreadConnected.getDevice(FiscalCashRegister.ADDRESS.toLowerCase()));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(ThreadConnected.getDevice("00:00:00:00:00:01"));
    }
}
