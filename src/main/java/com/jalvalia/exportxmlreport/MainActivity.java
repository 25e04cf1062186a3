/*
 * Lists Bluetooth devices in two lists: bonded ones, and ones found by a discovery scan that runs
 * for a fixed time. Tapping a found device bonds it, and tapping a bonded one opens an RFCOMM
 * connection to it and then starts ReportXmlActivity. onCreate wires the views and, when the
 * adapter is already on, clicks the search button so SearchForDevice rebuilds both lists and
 * starts discovery. One BroadcastReceiver handles found devices, bond changes, adapter on/off and
 * link loss, keeping the lists, the action-bar switch and the shared socket in DeviceCommunication
 * in step. ThreadConnectBTdevice prepares that socket in its constructor on the UI thread, blocks
 * on connect in run, and reports back through runOnUiThread.
 */
package com.jalvalia.exportxmlreport;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.jalvalia.exportxmlreport.DeviceCommunication.LineMenu;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code sent with the coarse-location permission request (from onCreate and
     * SearchForDevice) and matched in onRequestPermissionsResult.
     */
    final static int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Request code for the system enable-Bluetooth dialog; onActivityResult unchecks the switch
     * when this request comes back cancelled.
     */
    private final int REQUEST_ENABLE_BT = 2;
    /**
     * Static label of the connected device: set to its name after a successful connect, and reset
     * to the no_device_connected string on adapter off, link loss or a failed connect.
     */
    static String deviceName = "";
    /**
     * Last known permission state; onRequestPermissionsResult sets it to PERMISSION_GRANTED or
     * PERMISSION_DENIED, and SearchForDevice asks again unless it is granted.
     */
    int permissionLocation;
    /**
     * Rows of bonded devices shown in listViewPaired; SearchForDevice replaces this list and its
     * adapter, so any reference held from before a rescan goes stale.
     */
    ArrayList<LineMenu> pairedLineMenus;
    private LineMenuAdapter lineMenuAdapterPaired;
    private LineMenuAdapter lineMenuAdapterUnPaired;
    /**
     * Rows of discovered, not-yet-bonded devices shown in listViewBTDevices; also replaced on
     * every SearchForDevice call.
     */
    ArrayList<LineMenu> newLineMenus;
    ListView listViewUnPaired;
    ListView listViewPaired;
    ThreadConnectBTdevice myThreadConnectBTdevice;
    BluetoothAdapter bluetoothAdapter;
    /**
     * BluetoothDevice objects behind the rows of both lists; rows keep only an address, so item
     * clicks look the device up here by address.
     */
    ArrayList<BluetoothDevice> bdDevices;
    ProgressDialog progress;
    DeviceCommunication deviceCommunication;
    /**
     * Row of the device last handed to ThreadConnectBTdevice; it is highlighted on a successful
     * connect and unhighlighted on failure or ACL disconnect.
     */
    static LineMenu currentlySelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listViewUnPaired = findViewById(R.id.listViewBTDevices);
        listViewUnPaired.setOnItemClickListener(listViewOnItemClick);
        listViewPaired = findViewById(R.id.listViewSaved);
        listViewPaired.setOnItemClickListener(listViewOnItemClick);
        bdDevices = new ArrayList<>();
        deviceCommunication = new DeviceCommunication();
        newLineMenus = new ArrayList<>();
        pairedLineMenus = new ArrayList<>();
        // These first adapters are not attached to any ListView; SearchForDevice creates new ones
        // and sets them on the lists.
        lineMenuAdapterPaired = new LineMenuAdapter(this, pairedLineMenus);
        lineMenuAdapterUnPaired = new LineMenuAdapter(this, newLineMenus);

        // Discovery results need this permission; the answer arrives asynchronously in
        // onRequestPermissionsResult.
        permissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        }

        final Switch btSwitch = findViewById(R.id.actionBarSwitch);
        // Unchecking turns the adapter off directly, while checking it with the adapter off only
        // opens the system prompt; the real state change then arrives as ACTION_STATE_CHANGED and
        // updates the switch.
        btSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                final Switch btSwitch = findViewById(R.id.actionBarSwitch);
                if (bluetoothAdapter != null) {
                    if (!btSwitch.isChecked()) {
                        bluetoothAdapter.disable();
                    } else if (!bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }
                }
            }
        });

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // With no adapter nothing else happens. If it is off the user is prompted; if it is on,
        // the switch is checked and the search button's click handler is fired so the lists fill
        // without user action.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                btSwitch.setChecked(true);
                ImageView btnSearch = findViewById(R.id.btnSearchForDevice);
                btnSearch.performClick();
            }
        }
    }

    /**
     * One listener serves both lists and tells them apart by the view id of the parent.
     */
    AdapterView.OnItemClickListener listViewOnItemClick = new AdapterView.OnItemClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            switch (parent.getId()) {
                // Tapping a found device calls createBond on the matching BluetoothDevice through
                // reflection. The result arrives later as ACTION_BOND_STATE_CHANGED, which moves
                // the row to the paired list.
                case R.id.listViewBTDevices:
                    for (BluetoothDevice bluetoothDevice : bdDevices) {
                        LineMenu item = (LineMenu) parent.getItemAtPosition(position);
                        if (bluetoothDevice.getAddress().equals(item.getAddress())) {
                            try {
                                Method method = bluetoothDevice.getClass().getMethod("createBond", (Class[]) null);
                                method.invoke(bluetoothDevice, (Object[]) null);
                            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    break;
                // Tapping a bonded device clears EnumConstants.constants and shows a
                // non-cancelable progress dialog that only ThreadConnectBTdevice dismisses. The
                // thread's constructor runs here on the UI thread, and start() moves the blocking
                // connect to the background.
                case R.id.listViewSaved:
                    for (BluetoothDevice bluetoothDevice : bdDevices) {
                        final LineMenu item = (LineMenu) parent.getItemAtPosition(position);
                        if (bluetoothDevice.getAddress().equals(item.getAddress())) {
                            if (EnumConstants.constants != null) {
                                EnumConstants.constants.clear();
                            }
                            progress = new ProgressDialog(MainActivity.this);
                            progress.setTitle(getString(R.string.title_connecting));
                            progress.setMessage(getString(R.string.message_wait_connection));
                            progress.setCancelable(false);
                            progress.show();
                            myThreadConnectBTdevice = new ThreadConnectBTdevice(bluetoothDevice, item);
                            myThreadConnectBTdevice.start();
                            // Every paired row is unhighlighted; the chosen row is highlighted
                            // again only when the connection succeeds.
                            for (LineMenu lineMenu : pairedLineMenus) {
                                lineMenu.setSelected(false);
                            }
                            // Stops at the first address match, so a device listed twice in
                            // bdDevices (once from a search and once from bonding) starts only one
                            // connection.
                            break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Registered in onStart for bond, adapter-state and ACL actions, and in SearchForDevice for
     * ACTION_FOUND; every action is handled here in one switch on the action string.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The major device class becomes a localized label, and that label is also
                    // turned into a TypeOfDevices value through permissiveValueOf.
                    String majorDevice = getBTMajorDeviceClass(bluetoothDevice.getBluetoothClass().getMajorDeviceClass());
                    boolean contains = false;
                    String name = "No Name";
                    if (bluetoothDevice.getName() != null)
                        name = bluetoothDevice.getName();

                    // With no paired rows, every found device is added unchecked. Otherwise a
                    // device whose address already has a paired row is skipped, so a bonded device
                    // never also appears as unpaired.
                    if (pairedLineMenus.size() == 0) {
                        bdDevices.add(bluetoothDevice);
                        lineMenuAdapterUnPaired.add(new LineMenu(name, bluetoothDevice.getAddress(), majorDevice, LineMenu.TypeOfDevices.permissiveValueOf(majorDevice)));
                        break;
                    }

                    for (LineMenu lineMenu : pairedLineMenus) {
                        if (lineMenu.getAddress().equals(bluetoothDevice.getAddress())) {
                            contains = true;
                        }
                    }

                    if (!contains) {
                        bdDevices.add(bluetoothDevice);
                        lineMenuAdapterUnPaired.add(new LineMenu(name, bluetoothDevice.getAddress(), majorDevice, LineMenu.TypeOfDevices.permissiveValueOf(majorDevice)));
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra defaults to ERROR, which matches none of the cases below, so
                    // nothing changes.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    Switch bTSwitch = findViewById(R.id.actionBarSwitch);
                    switch (state) {
                        // The switch is disabled during transitions so the user cannot toggle it
                        // mid-change; STATE_ON and STATE_OFF enable it again.
                        case BluetoothAdapter.STATE_TURNING_ON:
                            if (bTSwitch != null) {
                                bTSwitch.setEnabled(false);
                            }
                            break;
                        case BluetoothAdapter.STATE_ON:
                            if (bTSwitch != null) {
                                bTSwitch.setChecked(true);
                                bTSwitch.setEnabled(true);
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            if (bTSwitch != null) {
                                bTSwitch.setEnabled(false);
                            } else {
                                Intent i = new Intent(getBaseContext(), MainActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                            // Both lists are emptied as soon as the adapter starts turning off,
                            // before it reaches STATE_OFF.
                            lineMenuAdapterUnPaired.clear();
                            lineMenuAdapterPaired.clear();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            if (bTSwitch != null) {
                                bTSwitch.setChecked(false);
                                bTSwitch.setEnabled(true);
                            }

                            // The shared socket is closed and DeviceCommunication reset, so the
                            // next connect attempt starts from nothing; the thread constructor
                            // treats any non-null socket as an existing connection.
                            if (DeviceCommunication.getBluetoothSocket() != null) {
                                try {
                                    DeviceCommunication.getBluetoothSocket().close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                DeviceCommunication.setBluetoothSocket(null);
                                DeviceCommunication.setCurrentDevice(null);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deviceName = getString(R.string.no_device_connected);
                                }
                            });
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice bluetoothDeviceLastBond = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only the transition to BOND_BONDED is handled: a paired row and its device
                    // are appended, and the first unpaired row with the same address is removed.
                    if (bluetoothDeviceLastBond.getBondState() == BluetoothDevice.BOND_BONDED) {
                        String nameDevLastBond = bluetoothDeviceLastBond.getName();
                        String majorDeviceClass = getBTMajorDeviceClass(bluetoothDeviceLastBond.getBluetoothClass().getMajorDeviceClass());
                        pairedLineMenus.add(new LineMenu(nameDevLastBond, bluetoothDeviceLastBond.getAddress(), majorDeviceClass, LineMenu.TypeOfDevices.permissiveValueOf(majorDeviceClass)));
                        bdDevices.add(bluetoothDeviceLastBond);
                        lineMenuAdapterPaired.notifyDataSetChanged();
                        // The loop breaks right after remove(i), so removing while indexing cannot
                        // skip elements or run past the shrunken size.
                        int counterBT = newLineMenus.size();
                        for (int i = 0; i < counterBT; i++) {
                            if (newLineMenus.get(i).getAddress().equals(bluetoothDeviceLastBond.getAddress())) {
                                newLineMenus.remove(i);
                                break;
                            }
                        }
                        lineMenuAdapterUnPaired.notifyDataSetChanged();
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // Only the connected device's link counts: then the label and row highlight are
                    // reset on the UI thread, the socket's streams and the socket itself are closed
                    // and DeviceCommunication reset, and the activity is relaunched with
                    // FLAG_ACTIVITY_CLEAR_TOP.
                    if (!intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(DeviceCommunication.getCurrentDevice()))
                        break;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deviceName = getString(R.string.no_device_connected);
                            if (currentlySelected != null) {
                                currentlySelected.setSelected(false);
                            }
                            lineMenuAdapterPaired.notifyDataSetChanged();
                        }
                    });
                    try {
                        if (DeviceCommunication.getBluetoothSocket() != null) {
                            DeviceCommunication.getBluetoothSocket().getInputStream().close();
                            DeviceCommunication.getBluetoothSocket().getOutputStream().close();
                            DeviceCommunication.getBluetoothSocket().close();
                        }
                    } catch (IOException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    DeviceCommunication.setBluetoothSocket(null);
                    DeviceCommunication.setCurrentDevice(null);

                    Intent i = new Intent(getBaseContext(), MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the enable prompt unchecks the switch so it matches the adapter, which stays
        // off.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Switch bTSwitch = findViewById(R.id.actionBarSwitch);
            bTSwitch.setChecked(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same receiver is registered once per action, each with its own IntentFilter, and
        // unregistered in onStop.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(myReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(myReceiver, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(myReceiver, filter);
        registerReceiver(myReceiver, filter1);

        // Refreshes the paired rows on return, for example after ReportXmlActivity, so highlight
        // changes made while away are shown.
        lineMenuAdapterPaired.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that exception is swallowed here.
        try {
            unregisterReceiver(myReceiver);
        } catch (IllegalArgumentException ex) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as denial just like an explicit refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionLocation = PackageManager.PERMISSION_GRANTED;
                } else {
                    // permission denied
                    permissionLocation = PackageManager.PERMISSION_DENIED;
                }
            }
        }
    }

    /**
     * Click entry point for the search button; its View signature fits a layout onClick binding.
     */
    public void btnSearchForDeviceOnClick(View view) {
        SearchForDevice();
    }

    /**
     * Replaces all three lists with empty ones, refills the paired list from the bonded set,
     * attaches fresh adapters, and starts a discovery whose results arrive through ACTION_FOUND.
     */
    public void SearchForDevice() {
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        }
        newLineMenus = new ArrayList<>();
        pairedLineMenus = new ArrayList<>();
        bdDevices = new ArrayList<>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The enable prompt is asynchronous, so the code below runs against the adapter as it is
        // now, not after the user answers.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }


        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    String deviceName = device.getName();
                    String majorDeviceClass = getBTMajorDeviceClass(device.getBluetoothClass().getMajorDeviceClass());
                    LineMenu bt = new LineMenu(deviceName, device.getAddress(), majorDeviceClass, LineMenu.TypeOfDevices.permissiveValueOf(majorDeviceClass));
                    pairedLineMenus.add(bt);
                    // The row matching DeviceCommunication's current device is preselected, so the
                    // connected device stays highlighted after a rescan.
                    if (DeviceCommunication.getCurrentDevice() != null) {
                        if (bt.getAddress().equals(DeviceCommunication.getCurrentDevice().getAddress())) {
                            bt.setSelected(true);
                        }
                    }
                    bdDevices.add(device);
                }
            }

            lineMenuAdapterPaired = new LineMenuAdapter(this, pairedLineMenus);
            listViewPaired.setAdapter(lineMenuAdapterPaired);

            // ACTION_FOUND is registered on every search, in addition to the actions registered in
            // onResume.
            final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(myReceiver, filter);

            // The handler runs on the main looper and stops discovery after 7000 ms;
            // ThreadConnectBTdevice.run also cancels discovery before it connects.
            bluetoothAdapter.startDiscovery();
            //bluetoothAdapter.cancelDiscovery() will be executed in 7 seconds
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    bluetoothAdapter.cancelDiscovery();
                }
            }, 7000);

            lineMenuAdapterUnPaired = new LineMenuAdapter(this, newLineMenus);

            listViewUnPaired.setAdapter(lineMenuAdapterUnPaired);
            listViewUnPaired.setTextFilterEnabled(true);
        }
    }

    /**
     * Maps a BluetoothClass major device constant to a string resource; any value not listed falls
     * through to unknown_device.
     */
    private String getBTMajorDeviceClass(int major) {
        switch (major) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return getString(R.string.audio_device);
            case BluetoothClass.Device.Major.COMPUTER:
                return getString(R.string.computer_device);
            case BluetoothClass.Device.Major.HEALTH:
                return getString(R.string.health_device);
            case BluetoothClass.Device.Major.IMAGING:
                return getString(R.string.image_device);
            case BluetoothClass.Device.Major.MISC:
                return getString(R.string.misc_device);
            case BluetoothClass.Device.Major.NETWORKING:
                return getString(R.string.networking_device);
            case BluetoothClass.Device.Major.PERIPHERAL:
                return getString(R.string.peripheral_device);
            case BluetoothClass.Device.Major.PHONE:
                return getString(R.string.phone_device);
            case BluetoothClass.Device.Major.TOY:
                return getString(R.string.toy_device);
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                return getString(R.string.uncategorized_device);
            case BluetoothClass.Device.Major.WEARABLE:
                return getString(R.string.wearable_device);
            default:
                return getString(R.string.unknown_device);
        }
    }

    /**
     * The constructor runs on the calling UI thread and prepares the shared socket in
     * DeviceCommunication; run() performs the blocking connect and posts the UI outcome back.
     */
    private class ThreadConnectBTdevice extends Thread {

        private ThreadConnectBTdevice(BluetoothDevice device, LineMenu item) {
            // A null device leaves the socket untouched, and run() then only dismisses the
            // progress dialog.
            if (device == null) {
                return;
            }
            try {
                currentlySelected = item;
                ParcelUuid parcelUuids[] = device.getUuids();
                // No UUIDs cached for the device counts as none advertised.
                if (parcelUuids == null)
                    parcelUuids = new ParcelUuid[0];
                // If a socket already exists for this same device, it is kept as-is; run() then
                // connects it only if it is not yet connected.
                if (DeviceCommunication.getBluetoothSocket() != null && DeviceCommunication.getCurrentDevice().equals(device))
                    return;
                // A socket belonging to another device is closed and cleared before a new one is
                // created, so only one connection is ever held.
                if (DeviceCommunication.getBluetoothSocket() != null) {
                    DeviceCommunication.getBluetoothSocket().getInputStream().close();
                    DeviceCommunication.getBluetoothSocket().getOutputStream().close();
                    DeviceCommunication.getBluetoothSocket().close();
                    DeviceCommunication.setBluetoothSocket(null);
                    DeviceCommunication.setCurrentDevice(null);
                }
                UUID uuid = null;
                // Prefer the Serial Port Profile UUID, otherwise fall back to the first advertised
                // one, or to the Serial Port Profile when none is advertised
                for (ParcelUuid parcelUuid : parcelUuids) {
                    // The match is done on the upper-cased UUID string so a lower-case form of the
                    // same UUID also matches.
                    if (parcelUuid.getUuid().toString().toUpperCase().equals("00001101-0000-1000-8000-00805F9B34FB")) {
                        uuid = parcelUuid.getUuid();
                        break;
                    }
                }
                if (uuid == null)
                    uuid = parcelUuids.length > 0 ? parcelUuids[0].getUuid() : UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                DeviceCommunication.setCurrentDevice(device);
                // The device is recorded before the socket is created; if closing the old socket or
                // createRfcommSocketToServiceRecord throws, both are cleared and run() only
                // dismisses the progress dialog.
                DeviceCommunication.setBluetoothSocket(device.createRfcommSocketToServiceRecord(uuid));
            } catch (IOException e) {
                e.printStackTrace();
                DeviceCommunication.setBluetoothSocket(null);
                DeviceCommunication.setCurrentDevice(null);
            }
        }

        @Override
        public void run() {
            // Discovery is cancelled first so a scan still running from SearchForDevice does not
            // compete with the connect.
            bluetoothAdapter.cancelDiscovery();
            try {
                // connect() blocks this background thread until it succeeds or throws; an
                // already-connected socket goes on as a successful connect, and a null socket only
                // dismisses the progress dialog.
                if (DeviceCommunication.getBluetoothSocket() != null) {
                    if (!DeviceCommunication.getBluetoothSocket().isConnected())
                        DeviceCommunication.getBluetoothSocket().connect();
                    // On success the UI thread updates the label and highlight, dismisses the
                    // dialog and opens ReportXmlActivity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.deviceName = DeviceCommunication.getCurrentDevice().getName();
                            currentlySelected.setSelected(true);
                            lineMenuAdapterPaired.notifyDataSetChanged();
                            progress.dismiss();
                            Intent reportActivity = new Intent(MainActivity.this, ReportXmlActivity.class);
                            startActivity(reportActivity);
                        }
                    });
                } else {
                    progress.dismiss();
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (DeviceCommunication.getBluetoothSocket() != null) {
                        DeviceCommunication.getBluetoothSocket().getInputStream().close();
                        DeviceCommunication.getBluetoothSocket().getOutputStream().close();
                        DeviceCommunication.getBluetoothSocket().close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                DeviceCommunication.setBluetoothSocket(null);
                DeviceCommunication.setCurrentDevice(null);
                // The UI thread unhighlights the row, shows the error through SingleToast, resets
                // the label and dismisses the dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentlySelected.setSelected(false);
                        lineMenuAdapterPaired.notifyDataSetChanged();
                        String error = MainActivity.this.getString(R.string.error_while_connecting);
                        SingleToast.show(MainActivity.this, error, Toast.LENGTH_LONG);
                        MainActivity.deviceName = getString(R.string.no_device_connected);
                        progress.dismiss();
                    }
                });
            }
        }
    }

}
