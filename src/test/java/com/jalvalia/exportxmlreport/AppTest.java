package com.jalvalia.exportxmlreport;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts each test as AppStart does: adapter on, the fiscal cash register bonded. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    FiscalCashRegister register;

    @Before
    public void startWithRegister() {
        // the app keeps these in statics, which outlive one test in Robolectric's class loader
        DeviceCommunication.setBluetoothSocket(null);
        DeviceCommunication.setCurrentDevice(null);
        MainActivity.deviceName = "";
        MainActivity.currentlySelected = null;
        ThreadConnected.onlyWrite = false;
        EnumConstants.constants.clear();
        register = FiscalCashRegister.switchOnAndPair();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the register's saved row and waits for the activity that the connect starts. */
    static Intent tapSavedRow(MainActivity main) throws InterruptedException {
        ListView saved = main.findViewById(R.id.listViewSaved);
        saved.performItemClick(saved, 0, 0);
        AppStart.idleUntil(() -> !main.progress.isShowing(), 10000);
        return shadowOf(main).getNextStartedActivity();
    }

    static ReportXmlActivity openReportScreen() throws InterruptedException {
        Intent next = tapSavedRow(launch());
        assertNotNull(next);
        return Robolectric.buildActivity(ReportXmlActivity.class, next).setup().get();
    }
}
