/*
 * The app's start on this machine, standing in for the Android device that hosts it: Robolectric
 * with the Bluetooth adapter on and the fiscal cash register stand-in bonded, the user allowing
 * what the app asks, the app launched from its manifest (App, then the launcher activity), and the
 * rows of both lists printed. With -Dexport=FROM,TO it then taps the register's row, and on the
 * report screen exports that number range (or each of FROM,TO;FROM,TO...) and prints the files
 * saved in Downloads.
 * Run: mvn -q test -Dtest=AppStart [-Dexport=2,4]
 */
package com.jalvalia.exportxmlreport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        FiscalCashRegister.switchOnAndPair();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("App: " + context.getClass().getSimpleName() + ", screen: " + main.getClass().getSimpleName());
        printRows("Saved devices", main.findViewById(R.id.listViewSaved));
        printRows("Found devices", main.findViewById(R.id.listViewBTDevices));

        String export = System.getProperty("export");
        if (export == null) return;
        ListView saved = main.findViewById(R.id.listViewSaved);
        saved.performItemClick(saved, 0, 0);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null, 10000);
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null) {
            System.out.println("Not connected: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        ReportXmlActivity report = Robolectric.buildActivity(ReportXmlActivity.class, next).setup().get();
        System.out.println("Connected, report screen shows: " + report.<TextView>findViewById(R.id.txtConnectedDeviceName).getText());
        report.findViewById(R.id.radio_number).performClick();
        for (String ranges : export.split(";")) {
            String[] range = ranges.split(",");
            System.out.println("Export " + range[0] + " to " + range[1]);
            report.<EditText>findViewById(R.id.editTextXmlFrom).setText(range[0]);
            report.<EditText>findViewById(R.id.editTextXmlTo).setText(range[1]);
            report.findViewById(R.id.imgReport).performClick();
            idleUntil(() -> !report.progressReportArticles.isShowing(), 60000);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            for (String path : report.filesToSend == null ? new String[0] : report.filesToSend.toArray(new String[0])) {
                System.out.println("Saved: " + path.substring(downloads.getPath().length()) + " (" + new File(path).length() + " bytes)");
            }
        }
    }

    private static void printRows(String title, ListView list) {
        ListAdapter adapter = list.getAdapter();
        int rows = adapter == null ? 0 : adapter.getCount();
        System.out.println(title + ": " + rows);
        for (int i = 0; i < rows; i++) {
            DeviceCommunication.LineMenu row = (DeviceCommunication.LineMenu) adapter.getItem(i);
            System.out.println("  " + row.getTitle() + "  " + row.getAddress() + (row.isSelected() ? "  (connected)" : ""));
        }
    }

    /** Runs the main looper until the condition holds, as the device's UI thread would. */
    static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > deadline) return;
            Thread.sleep(10);
        }
    }
}
