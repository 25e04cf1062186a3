/*
 * Fetches signed report files from a Bluetooth device for a chosen date or number range, saves
 * them in the public Downloads folder and offers them by e-mail. A tap on the report image checks
 * storage permission and both range fields, then sends command 153. When that task ends,
 * onPostExecute of connectForReportArticles sends the range command (79 for dates, 95 for numbers)
 * through conn. conn reads RPC packets in a loop: it creates a file on each start packet, appends
 * write payloads and acknowledges every packet until end of transfer. The fields count, name and
 * filesToSend carry state from the range step into the packet loop and on to SendMail.
 */
package com.jalvalia.exportxmlreport;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvalia.exportxmlreport.XmlExtractRomania.Arch;
import com.jalvalia.exportxmlreport.XmlExtractRomania.CmhRpcWorker;
import com.jalvalia.exportxmlreport.XmlExtractRomania.Packet;
import com.jalvalia.exportxmlreport.XmlExtractRomania.Rpc;
import com.jalvalia.exportxmlreport.XmlExtractRomania.RpcCommunication;
import com.jalvalia.exportxmlreport.XmlExtractRomania.RpcWorker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReportXmlActivity extends MainActivity {
    /**
     * Shared by every ThreadConnected task started here; created in onCreate.
     */
    DeviceCommunication deviceCommunication;
    ImageView imgReport;
    /**
     * Zero-pads the file counter to four digits, so count 7 becomes 0007 in the file name.
     */
    static final String FILE_NAME_COUNTER_FORMATTER = "%04d";
    /**
     * Number of the next saved file: 1 for a date range or the From number for a number range,
     * raised at each FILEZ end packet and reset to 0 at end of transfer.
     */
    int count = 0;
    String[] arrayReports;
    /**
     * Date picker dialog, rebuilt on each tap of a range field in date mode.
     */
    Dialog editReportArticleValues;
    ProgressDialog progressReportArticles;
    /**
     * Full paths of the files saved in the last transfer; replaced by a new list when the packet
     * loop starts and read by SendMail.
     */
    ArrayList<String> filesToSend;
    /**
     * File name pattern with one %s slot for the counter or range text, starting with a slash and
     * today's date as yyyyMMdd.
     */
    String name;
    /**
     * Mirrors the auto-mail check box; when true the packet loop mails the files itself at end of
     * transfer.
     */
    boolean automaticSendEmailWithXml;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_report_articles);
        ((TextView) findViewById(R.id.txtConnectedDeviceName)).setText(deviceName);
        imgReport = findViewById(R.id.imgReport);
        imgReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, a request is shown and this click does nothing;
                // onRequestPermissionsResult replays the click once permission is granted.
                if (isStoragePermissionGranted()) {


                    EditText editFrom = findViewById(R.id.editTextXmlFrom);
                    EditText editTo = findViewById(R.id.editTextXmlTo);

                    // Only checks that both fields are non-empty; the text is not parsed here.
                    if (editFrom.getText().length() > 0 && editTo.getText().length() > 0)
                        SendReportByArticles();
                    else {
                        SingleToast.show(getBaseContext(), "Wrong values for the range.", Toast.LENGTH_LONG);
                    }
                }
            }
        });
        CheckBox checkBoxAutomaticMail = findViewById(R.id.checkBoxReportArticleAutomaticMailSend);
        checkBoxAutomaticMail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The manual send button is disabled while auto-mail is on, because the packet
                    // loop sends the mail itself.
                    automaticSendEmailWithXml = true;
                    findViewById(R.id.btnReportArticleSendXmlViaMail).setEnabled(false);
                } else {
                    findViewById(R.id.btnReportArticleSendXmlViaMail).setEnabled(true);
                    automaticSendEmailWithXml = false;
                }
            }
        });
        Button btnSendMail = findViewById(R.id.btnReportArticleSendXmlViaMail);
        btnSendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText) findViewById(R.id.editTextReportArticleEmailName)).getText()
                        .toString();
                // An address that does not match the pattern is ignored and no message is shown.
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    SendMail(email);
                }
            }
        });
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        deviceCommunication = new DeviceCommunication();
        findViewById(R.id.radio_date).setSelected(true);
        findViewById(R.id.radio_number).setSelected(false);
        progressReportArticles = new ProgressDialog(this);

        RadioGroup radioGroup = findViewById(R.id.radioGroupXml);

        // The listener is attached only after radio_date is checked, so this start-up check
        // neither clears the fields nor changes their input type.
        radioGroup.clearCheck();
        ((RadioButton) findViewById(R.id.radio_date)).setChecked(true);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                EditText editFrom = findViewById(R.id.editTextXmlFrom);
                // Switching mode clears both fields, so a value entered for one mode is not sent
                // in the other.
                editFrom.setText("");
                EditText editTo = findViewById(R.id.editTextXmlTo);
                editTo.setText("");
                // Date mode: the keyboard is hidden and the fields stop taking focus, so they
                // can't be typed into; EditTextClicked fills them from the date picker.
                if (checkedId == R.id.radio_date) {
                    editFrom.setInputType(InputType.TYPE_CLASS_DATETIME);
                    editTo.setInputType(InputType.TYPE_CLASS_DATETIME);
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focused = ReportXmlActivity.this.getCurrentFocus();
                    if (inputManager != null && focused != null)
                        inputManager.hideSoftInputFromWindow(focused.getWindowToken(),
                                0);
                    editFrom.clearFocus();
                    editTo.clearFocus();
                    editFrom.setFocusable(false);
                    editTo.setFocusable(false);
                } else {
                    // Number mode: digit input and focus are allowed again, undoing the date-mode
                    // settings.
                    editFrom.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editTo.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editFrom.setFocusableInTouchMode(true);
                    editFrom.setFocusable(true);
                    editTo.setFocusableInTouchMode(true);
                    editTo.setFocusable(true);
                }
            }
        });




    }


    // permisions

    public boolean isStoragePermissionGranted() {
        // Below API 23 the permission is granted at install time. Otherwise a missing permission
        // starts a request with code 1 and returns false, and the answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Attaches every path in filesToSend to a send-multiple intent addressed to the given e-mail
     * and opens an app chooser; a null or empty list only shows a toast.
     */
    void SendMail(String email) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (filesToSend != null) {
            if (filesToSend.size() != 0) {
                for (String file : filesToSend) {
                    File fileIn = new File(file);
                    // Builds file Uris straight from the saved absolute paths under Downloads.
                    Uri u = Uri.fromFile(fileIn);
                    uris.add(u);
                }

                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                i.setType("vnd.android.cursor.dir/email");

                String to[] = {email};
                i.putExtra(Intent.EXTRA_EMAIL, to);

                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                i.putExtra(Intent.EXTRA_SUBJECT, "Connect FD Bluetooth: Xml report.");
                startActivityForResult(Intent.createChooser(i, "Choose e-mail app..."), 55555);

            } else {
                SingleToast.show(getBaseContext(), "No files to send. Please make a report and then send email.", Toast.LENGTH_LONG);
            }
        } else {
            SingleToast.show(getBaseContext(), "No files to send. Please make a report and then send email.", Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is read and the request code is not compared; a grant
        // replays the report tap, which now passes the permission check.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            imgReport.performClick();
        }
    }

    public void EditTextClicked(View view) {
        // A tap opens the picker only in date mode; dateFrom tells the dialog which field to fill.
        boolean dateFrom = view.getId() == R.id.editTextXmlFrom;
        RadioGroup radioGroup = findViewById(R.id.radioGroupXml);
        int radioItemChecked = radioGroup.getCheckedRadioButtonId();
        if (radioItemChecked == R.id.radio_date) {
            BuildDatePickerDialog(dateFrom);

            editReportArticleValues.show();
            // Stretches the dialog to full width after it is shown, when its window exists.
            if (editReportArticleValues.getWindow() != null)
                editReportArticleValues.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        }

    }

    /**
     * Builds a fresh picker dialog on every call; OK writes the chosen date as dd-MM-yy into the
     * From or To field and dismisses it, and Cancel closes it without changes.
     */
    private void BuildDatePickerDialog(final boolean dateFrom) {
        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final ContextThemeWrapper wrapperDialog = new ContextThemeWrapper(ReportXmlActivity.this, R.style.styleDialogs);
        final View mView = factory.inflate(R.layout.block_layout_datepicker, null);

        mView.findViewById(R.id.btnOkDatePicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker datePicker = mView.findViewById(R.id.datePicker1);

                int day = datePicker.getDayOfMonth();
                // getMonth is zero-based, the same as Calendar.MONTH, so the value is passed on
                // unchanged.
                int month = datePicker.getMonth();
                int year = datePicker.getYear();

                // The dd-MM-yy text, such as 05-03-yy, later becomes 0503yy when onPostExecute
                // strips the dashes.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy", Locale.getDefault());
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                String dateSelected = sdf.format(calendar.getTime());
                if (dateFrom) {
                    ((EditText) findViewById(R.id.editTextXmlFrom)).setText(dateSelected);
                } else {
                    ((EditText) findViewById(R.id.editTextXmlTo)).setText(dateSelected);
                }

                editReportArticleValues.dismiss();

            }
        });
        mView.findViewById(R.id.btnCancelDatePicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editReportArticleValues.cancel();
            }
        });
        editReportArticleValues = new Dialog(wrapperDialog);
        editReportArticleValues.setContentView(mView);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void SendReportByArticles() {

        // First step: command 153 with an empty payload; the range goes in the second command,
        // which is built when this task finishes.
        byte[] b = deviceCommunication.GetByteArray(new StringBuilder(""), 153);
        new connectForReportArticles(DeviceCommunication.getBluetoothSocket(), deviceCommunication).execute(b);
    }

    private class connectForReportArticles extends ThreadConnected {

        connectForReportArticles(BluetoothSocket socket, DeviceCommunication deviceCommunication) {
            super(socket, deviceCommunication);
        }

        @Override
        protected void onPreExecute() {
            // One progress dialog stays up across both tasks; conn dismisses it when it finishes
            // or is cancelled.
            if (!progressReportArticles.isShowing()) {
                progressReportArticles.setTitle(getString(R.string.progress_bar_please_wait));
                progressReportArticles.setMessage(getString(R.string.making_xml_report));
                progressReportArticles.setCancelable(false);
                progressReportArticles.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            TextView errorTextView = findViewById(R.id.tvReportArticleError);
            // values[0] is a status code: P hides the error line, and any other value shows
            // values[2] as the error text.
            switch (values[0]) {
                case "P":
                    errorTextView.setVisibility(View.GONE);
                    errorTextView.setText("");
                    break;
                case "F":
                    errorTextView.setText(values[2]);
                    errorTextView.setVisibility(View.VISIBLE);
                    break;
                default:
                    errorTextView.setText(values[2]);
                    errorTextView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Waits 500 ms before building the second command.
            SystemClock.sleep(500);
            EditText editFrom = findViewById(R.id.editTextXmlFrom);
            EditText editTo = findViewById(R.id.editTextXmlTo);
            String dateStart = editFrom.getText().toString();
            dateStart = dateStart.replace("-", "");
            String dateEnd = editTo.getText().toString();
            dateEnd = dateEnd.replace("-", "");
            // The command text is start,end,SignRep; for example, From 5 and To 12 in number mode
            // give 5,12,SignRep.
            String xmlCreateCommand = dateStart + "," + dateEnd + "," + "SignRep";
            Date today = Calendar.getInstance().getTime();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            String formattedDate = df.format(today);
            byte[] b;

            RadioGroup radioGroup = findViewById(R.id.radioGroupXml);
            // name keeps a %s slot that the packet loop fills: date mode gives
            // /yyyyMMdd_from_<start>_to_<end>__%s.p7b and number mode gives /yyyyMMdd_%s.p7b.
            name = "/"+formattedDate;
            if (radioGroup.getCheckedRadioButtonId() == R.id.radio_date) {
                count = 1;
                name += "_from_" + dateStart + "_to_" + dateEnd + "__%s.p7b";
                b = deviceCommunication.GetByteArray(new StringBuilder(xmlCreateCommand), 79);
            } else {
                // Number mode starts counting at the From number, so From 12 names the first file
                // with 0012; a From too long for an int ends here with the range toast.
                try {
                    count = Integer.parseInt(dateStart);
                } catch (NumberFormatException e) {
                    progressReportArticles.dismiss();
                    SingleToast.show(getBaseContext(), "Wrong values for the range.", Toast.LENGTH_LONG);
                    return;
                }
                name += "_%s.p7b";
                b = deviceCommunication.GetByteArray(new StringBuilder(xmlCreateCommand), 95);
            }
            // onlyWrite is a static flag on ThreadConnected, set for the conn run and cleared in
            // its onPostExecute or onCancelled.
            ThreadConnected.onlyWrite=true;
            new conn(DeviceCommunication.getBluetoothSocket(), deviceCommunication).execute(b);

        }
    }

    private class conn extends ThreadConnected {

        conn(BluetoothSocket socket, DeviceCommunication deviceCommunication) {
            super(socket, deviceCommunication);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cancels this task, dismisses the shared progress dialog and clears onlyWrite.
            super.cancel(true);
            cancel(true);
            progressReportArticles.dismiss();
            ThreadConnected.onlyWrite=false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Rejects an empty status with no text, or a status that neither starts with P nor
            // equals the success string; a toast is shown and the task is cancelled before any
            // packet is read.
            if (values[0].length() == 0 && values[2].isEmpty()
                    || values[0].charAt(0) != 'P' && !values[0].equals(getString(R.string.success))) {
                SingleToast.show(getBaseContext(), EnumConstants.ERROR_NO_DATA_OR_INCORRECT_INPUT, Toast.LENGTH_LONG);
                cancel(true);
                return;
            }
            // Replacing the list here means files from an earlier transfer are no longer offered
            // by SendMail.
            filesToSend = new ArrayList<>();
            RpcWorker worker = new RpcWorker();
            Packet packet = worker.packet;
            Arch arch = worker.arch;
            // ArchInit links the packet and the worker before the active worker is taken;
            // archDeinit is called on both exits from the loop.
            arch.ArchInit(packet, worker);
            CmhRpcWorker cmhWorker = worker.RpcwGetActiveWorker();
            // Waits 3500 ms before the first read from the device.
            SystemClock.sleep(3500);
            // This separate ThreadConnected instance is used only to read from the shared socket.
            ThreadConnected myThread = new ThreadConnected(DeviceCommunication.getBluetoothSocket(), deviceCommunication);
            String fileNameTemp="";
            // countForSent keeps the first file number, so a FILER range name can span from it to
            // the last number saved.
            int countForSent = count;
            File file = null;

            // Read packets from the device until it stops responding or ends the transfer
            while (true) {
                SystemClock.sleep(250);
                byte[] bytes = myThread.read();
                SystemClock.sleep(250);

                // A null read ends the loop and leads to the not-responding toast below.
                if (bytes == null)
                    break;

                // Feeds the raw bytes to the RPC parser; only when Arch.isSet is true is the first
                // header byte dispatched as a command. Each branch replies with that command ORed
                // with HDR_DIR_MASK and resets the rx packet for the next one.
                worker.RpcwDataReceived(cmhWorker, bytes, bytes.length);
                if (Arch.isSet) {
                    if (cmhWorker.rxPacket.header.buf[0] == RpcCommunication.RPC_CMD_WRITE) {

                        // Opens the file in append mode, so each write packet adds its payload
                        // after the earlier ones; only the first currentIndex entries of the
                        // payload buffer are written, each narrowed to one byte.
                        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file, true))) {

                            for (int i = 0; i < cmhWorker.rxPacket.payload.currentIndex; i++) {

                                byte[] b = {(byte) cmhWorker.rxPacket.payload.buf[i]};
                                output.write(b);
                            }
                            output.flush();
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                        worker.RpcwSendRpcCommand(cmhWorker, (char) (RpcCommunication.RPC_CMD_WRITE | Rpc.HDR_DIR_MASK), null, null, 0, deviceCommunication, DeviceCommunication.getBluetoothSocket());
                        arch.ArchInitRxPacket(packet);
                    } else if (cmhWorker.rxPacket.header.buf[0] == RpcCommunication.RPC_CMD_FILEZ_START) {

                        try {
                            // A FILEZ start packet names the file with the current count (count 12
                            // in number mode gives /yyyyMMdd_0012.p7b) and begins it empty,
                            // replacing a file of the same name.
                            String numberFormatted = String.format(FILE_NAME_COUNTER_FORMATTER, count);
                            fileNameTemp = String.format(name, numberFormatted);
                            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + fileNameTemp;
                            file = new File(filePath);
                            if (!file.exists() || file.delete()) {
                                file.createNewFile();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        worker.RpcwSendRpcCommand(cmhWorker, (char) (RpcCommunication.RPC_CMD_FILEZ_START | Rpc.HDR_DIR_MASK), null, null, 0, deviceCommunication, DeviceCommunication.getBluetoothSocket());
                        arch.ArchInitRxPacket(packet);

                    } else if (cmhWorker.rxPacket.header.buf[0] == RpcCommunication.RPC_CMD_FILEZ_END) {
                        // Rebuilds the path used by the start packet, records it for mailing, then
                        // advances count for the next file.
                        String numberFormatted = String.format(FILE_NAME_COUNTER_FORMATTER, count);
                        fileNameTemp = String.format(name, numberFormatted);
                        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + fileNameTemp;
                        filesToSend.add(filePath);
                        count++;
                        worker.RpcwSendRpcCommand(cmhWorker, (char) (RpcCommunication.RPC_CMD_FILEZ_END | Rpc.HDR_DIR_MASK), null, null, 0, deviceCommunication, DeviceCommunication.getBluetoothSocket());
                        arch.ArchInitRxPacket(packet);

                    } else if (cmhWorker.rxPacket.header.buf[0] == RpcCommunication.RPC_CMD_FILER_START) {
                        try {
                            // A FILER start packet names one file after the range of numbers saved
                            // so far; countForSent 12 and count 15 give from_0012_to_0014. It
                            // begins empty, replacing a file of the same name.
                            String from = String.format(FILE_NAME_COUNTER_FORMATTER, countForSent);
                            String to = String.format(FILE_NAME_COUNTER_FORMATTER, count-1);
                            String periodOfTime = "from_"+from+"_to_"+to;
                            fileNameTemp = String.format(name, periodOfTime);
                            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + fileNameTemp;
                            file = new File(filePath);
                            if (!file.exists() || file.delete()) {
                                file.createNewFile();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        worker.RpcwSendRpcCommand(cmhWorker, (char) (RpcCommunication.RPC_CMD_FILER_START | Rpc.HDR_DIR_MASK), null, null, 0, deviceCommunication, DeviceCommunication.getBluetoothSocket());
                        arch.ArchInitRxPacket(packet);
                    } else if (cmhWorker.rxPacket.header.buf[0] == RpcCommunication.RPC_CMD_FILER_END) {
                        // Reuses fileNameTemp from the FILER start packet to record that file's
                        // path.
                        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + fileNameTemp;
                        filesToSend.add(filePath);
                        worker.RpcwSendRpcCommand(cmhWorker, (char) (RpcCommunication.RPC_CMD_FILER_END | Rpc.HDR_DIR_MASK), null, null, 0, deviceCommunication, DeviceCommunication.getBluetoothSocket());
                        arch.ArchInitRxPacket(packet);
                    } else if (cmhWorker.rxPacket.header.buf[0] == RpcCommunication.RPC_CMD_END_TRANS) {
                        worker.RpcwSendRpcCommand(cmhWorker, (char) (RpcCommunication.RPC_CMD_END_TRANS | Rpc.HDR_DIR_MASK), null, null, 0, deviceCommunication, DeviceCommunication.getBluetoothSocket());
                        arch.ArchInitRxPacket(packet);
                        // count is reset to 0 here, and the next report sets it again in
                        // onPostExecute of connectForReportArticles.
                        count = 0;

                        // With auto-mail on, a valid address sends all saved files now; an invalid
                        // address sends nothing and shows no message.
                        if (automaticSendEmailWithXml) {
                            String email = ((EditText) findViewById(R.id.editTextReportArticleEmailName)).getText()
                                    .toString();
                            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                SendMail(email);
                            }
                        }

                        arch.archDeinit();
                        return;
                    }
                }
            }
            // Reached only when a read returns null before an end-of-transfer packet arrives.
            arch.archDeinit();
            SingleToast.show(getBaseContext(), "Device is not responding. There no reports for the selected time or numbers.", Toast.LENGTH_LONG);
            cancel(true);
        }

        @Override
        protected void onCancelled() {
            // Cancelling from any path, including the rejected status above, dismisses the dialog
            // and clears onlyWrite.
            progressReportArticles.dismiss();
            ThreadConnected.onlyWrite=false;
        }
    }

}
