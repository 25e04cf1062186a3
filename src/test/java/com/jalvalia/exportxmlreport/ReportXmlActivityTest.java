/*
 * Drives ReportXmlActivity after a connect to the simulated register. The tests cover switching
 * between range modes, the date dialog, exporting reports by number or by date into the public
 * Downloads folder, the storage permission request, the mail intents and the error line. Each
 * export taps imgReport and waits up to 60 s for progressReportArticles to close, because the
 * transfer runs off the main thread. Saved files are compared with FiscalCashRegister.reportFile
 * and rangeFile, and filesToSend lists their paths in the order they were written.
 */
package com.jalvalia.exportxmlreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportXmlActivityTest extends AppTest {

    /**
     * Today's date as yyyyMMdd, the prefix the activity gives every saved file.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private ReportXmlActivity report;

    @Before
    public void open() throws InterruptedException {
        report = openReportScreen();
    }

    private EditText field(int id) {
        return report.findViewById(id);
    }

    /**
     * Number mode is chosen first because switching modes clears both fields.
     */
    private void exportNumbers(String from, String to) throws InterruptedException {
        report.findViewById(R.id.radio_number).performClick();
        field(R.id.editTextXmlFrom).setText(from);
        field(R.id.editTextXmlTo).setText(to);
        tapReport();
    }

    private void tapReport() throws InterruptedException {
        report.findViewById(R.id.imgReport).performClick();
        AppStart.idleUntil(() -> !report.progressReportArticles.isShowing(), 60000);
    }

    private static File download(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** Taps a range field and answers the date dialog. */
    private void pickDate(int field, LocalDate date, boolean ok) {
        field(field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.<DatePicker>findViewById(R.id.datePicker1).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // The DatePicker month is zero-based, hence the minus one above; either button closes the
        // dialog.
        dialog.findViewById(ok ? R.id.btnOkDatePicker : R.id.btnCancelDatePicker).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reportScreenShowsTheDeviceAndSwitchesRangeModes() {
        assertEquals(FiscalCashRegister.NAME, ((TextView) report.findViewById(R.id.txtConnectedDeviceName)).getText().toString());
        field(R.id.editTextXmlFrom).setText("01-12-26");
        report.findViewById(R.id.radio_number).performClick();
        // Switching modes clears the fields. Number mode makes them numeric and focusable, and
        // tapping one opens no dialog, so the latest dialog stays the same object.
        assertEquals("", field(R.id.editTextXmlFrom).getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, field(R.id.editTextXmlTo).getInputType());
        assertTrue(field(R.id.editTextXmlFrom).isFocusable());
        Dialog before = ShadowDialog.getLatestDialog();
        field(R.id.editTextXmlFrom).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        field(R.id.editTextXmlTo).setText("4");
        report.findViewById(R.id.radio_date).performClick();
        assertEquals("", field(R.id.editTextXmlTo).getText().toString());
        // Date mode makes the fields datetime and unfocusable, so taps go to the date dialog.
        assertEquals(InputType.TYPE_CLASS_DATETIME, field(R.id.editTextXmlTo).getInputType());
        assertFalse(field(R.id.editTextXmlTo).isFocusable());
    }

    @Test
    public void dateDialogWritesThePickedDateOnOkOnly() {
        pickDate(R.id.editTextXmlFrom, LocalDate.of(2026, 3, 5), true);
        // The dialog writes dd-MM-yy, so 5 March 2026 gives "05-03-26"; Cancel writes nothing.
        assertEquals("05-03-26", field(R.id.editTextXmlFrom).getText().toString());
        pickDate(R.id.editTextXmlTo, LocalDate.of(2026, 3, 9), false);
        assertEquals("", field(R.id.editTextXmlTo).getText().toString());
    }

    @Test
    public void exportingANumberRangeSavesEachReportAndTheRangeFile() throws Exception {
        exportNumbers("2", "4");
        List<String> expected = new ArrayList<>();
        for (int number = 2; number <= 4; number++) {
            // Report numbers are padded to four digits; "000" plus the number matches that only
            // for one-digit numbers.
            File file = download("/" + TODAY + "_000" + number + ".p7b");
            assertArrayEquals(register.reportFile(number), Files.readAllBytes(file.toPath()));
            expected.add(file.getPath());
        }
        // After the single reports, one range file named from_0002_to_0004 holds reports 2 to 4,
        // and its path comes last in filesToSend.
        File range = download("/" + TODAY + "_from_0002_to_0004.p7b");
        assertArrayEquals(register.rangeFile(List.of(2, 3, 4)), Files.readAllBytes(range.toPath()));
        expected.add(range.getPath());
        assertEquals(expected, report.filesToSend);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(report.findViewById(R.id.tvReportArticleError).getVisibility() == View.VISIBLE);
        // a second export of report 4 replaces its file
        exportNumbers("4", "5");
        assertArrayEquals(register.reportFile(4), Files.readAllBytes(download("/" + TODAY + "_0004.p7b").toPath()));
    }

    @Test
    public void exportingADateRangeNamesTheFilesAfterTheDates() throws Exception {
        LocalDate today = LocalDate.now();
        pickDate(R.id.editTextXmlFrom, today.minusDays(3), true);
        pickDate(R.id.editTextXmlTo, today.minusDays(2), true);
        tapReport();
        DateTimeFormatter ddMMyy = DateTimeFormatter.ofPattern("ddMMyy");
        // Date exports are named after both dates, followed by a running count: the register's
        // reports 2 and 3 land in files 0001 and 0002.
        String name = "/" + TODAY + "_from_" + today.minusDays(3).format(ddMMyy) + "_to_" + today.minusDays(2).format(ddMMyy) + "__";
        assertArrayEquals(register.reportFile(2), Files.readAllBytes(download(name + "0001.p7b").toPath()));
        assertArrayEquals(register.reportFile(3), Files.readAllBytes(download(name + "0002.p7b").toPath()));
        assertArrayEquals(register.rangeFile(List.of(2, 3)), Files.readAllBytes(download(name + "from_0001_to_0002.p7b").toPath()));
        assertEquals(3, report.filesToSend.size());
    }

    @Test
    public void anEmptyRangeFieldOnlyShowsItsToast() {
        report.findViewById(R.id.radio_number).performClick();
        field(R.id.editTextXmlFrom).setText("2");
        // With only From filled, the tap shows the toast and starts no transfer.
        report.findViewById(R.id.imgReport).performClick();
        assertEquals("Wrong values for the range.", ShadowToast.getTextOfLatestToast());
        assertFalse(report.progressReportArticles.isShowing());
    }

    @Test
    public void withoutStoragePermissionTheTapAsksAndAGrantReplaysIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        report.findViewById(R.id.radio_number).performClick();
        field(R.id.editTextXmlFrom).setText("5");
        field(R.id.editTextXmlTo).setText("5");
        // Without storage permission, the tap only asks for it.
        report.findViewById(R.id.imgReport).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(report).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(report.progressReportArticles.isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant for request code 1 runs the export again with the fields still filled, which
        // saves report 5.
        report.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.idleUntil(() -> !report.progressReportArticles.isShowing(), 60000);
        assertTrue(download("/" + TODAY + "_0005.p7b").exists());
    }

    @Test
    public void aRangeWithNoReportsEndsWithTheNotRespondingToast() throws Exception {
        // The register has no reports 7 to 9, so the transfer ends with the toast and no files,
        // and onlyWrite is back to false.
        exportNumbers("7", "9");
        assertEquals("Device is not responding. There no reports for the selected time or numbers.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, report.filesToSend.size());
        assertFalse(ThreadConnected.onlyWrite);
    }

    @Test
    public void mailButtonSendsTheSavedFilesToAValidAddress() throws Exception {
        exportNumbers("1", "2");
        field(R.id.editTextReportArticleEmailName).setText("not an address");
        // An invalid address starts nothing.
        report.findViewById(R.id.btnReportArticleSendXmlViaMail).performClick();
        assertNull(shadowOf(report).getNextStartedActivity());
        field(R.id.editTextReportArticleEmailName).setText("office@example.com");
        report.findViewById(R.id.btnReportArticleSendXmlViaMail).performClick();
        // The started chooser wraps ACTION_SEND_MULTIPLE with the address and one URI per saved
        // file: two reports plus the range file.
        Intent send = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertArrayEquals(new String[]{"office@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, files.size());
        assertEquals(report.filesToSend.get(2), files.get(2).getPath());
    }

    @Test
    public void mailButtonWithNoFilesShowsItsToast() {
        field(R.id.editTextReportArticleEmailName).setText("office@example.com");
        report.findViewById(R.id.btnReportArticleSendXmlViaMail).performClick();
        assertEquals("No files to send. Please make a report and then send email.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(report).getNextStartedActivity());
    }

    @Test
    public void automaticMailDisablesTheButtonAndSendsAtTheEndOfTheTransfer() throws Exception {
        field(R.id.editTextReportArticleEmailName).setText("office@example.com");
        // The automatic box disables the mail button.
        report.findViewById(R.id.checkBoxReportArticleAutomaticMailSend).performClick();
        assertFalse(report.findViewById(R.id.btnReportArticleSendXmlViaMail).isEnabled());
        exportNumbers("3", "3");
        // Even a single report gives a range file as well, and the chooser starts at the end of
        // the transfer without a tap.
        Intent chooser = shadowOf(report).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        report.findViewById(R.id.checkBoxReportArticleAutomaticMailSend).performClick();
        assertTrue(report.findViewById(R.id.btnReportArticleSendXmlViaMail).isEnabled());
    }

    @Test
    public void aStatusErrorOfTheDeviceShowsOnTheErrorLine() throws Exception {
        // Status position 15 gives the OVERFLOW message, with its newline, on the now visible
        // error line.
        register.statusBit = 15;
        exportNumbers("1", "1");
        TextView error = report.findViewById(R.id.tvReportArticleError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Overflow during the command.\n", error.getText().toString());
    }

    @Test
    public void anErrorCodeShowsItsMessageAndTheTextTheDeviceGives() throws Exception {
        // Code 3 in status byte 3 shows its message, followed by " Error: " and the text the
        // register returns.
        register.errorCode = 3;
        exportNumbers("1", "1");
        TextView error = report.findViewById(R.id.tvReportArticleError);
        assertEquals("No reports in the selected range. Error: Error 3: no report in the range", error.getText().toString());
    }
}
