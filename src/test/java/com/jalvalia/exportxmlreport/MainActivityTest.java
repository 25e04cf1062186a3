/*
 * Exercises MainActivity's Bluetooth screen from AppTest's starting state, in which the adapter is
 * on, the register is bonded and the permissions are granted. Adapter, bond and link events are
 * sent as broadcasts, and the main looper is drained so the receivers run before the asserts.
 * Connects happen by tapping the saved row and waiting for the progress dialog to close. The tests
 * check the switch, the saved and found lists, the static socket and deviceName in
 * DeviceCommunication and MainActivity, and which activity starts next.
 */
package com.jalvalia.exportxmlreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainActivityTest extends AppTest {

    /**
     * This is the shadowed default adapter, the same one the activity uses.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private static int rows(Activity activity, int list) {
        return ((ListView) activity.findViewById(list)).getAdapter().getCount();
    }

    private static Switch bluetoothSwitch(Activity activity) {
        return activity.findViewById(R.id.actionBarSwitch);
    }

    /**
     * Every intent carries both a device and a state extra, and each receiver reads the one it
     * needs. Idling runs the receivers, which the broadcast only queues on the main looper.
     */
    private static void broadcast(String action, BluetoothDevice device, int state) {
        Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothAdapter.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Bluetooth class is read from a parcel holding one int, the PHONE major class. The
     * address is one that is not bonded, so the device differs from the register.
     */
    private BluetoothDevice foundDevice() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Phone");
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(BluetoothClass.Device.Major.PHONE);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        return device;
    }

    @Test
    public void startAsksLocationChecksTheSwitchAndSearches() {
        // With location denied, launch asks for it. The single saved row is the bonded register,
        // and discovery starts either way.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = launch();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(bluetoothSwitch(main).isChecked());
        assertEquals(1, rows(main, R.id.listViewSaved));
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void startWithTheAdapterOffOpensTheEnablePrompt() {
        // With the adapter off, launch starts the enable prompt for a result and leaves the switch
        // unchecked.
        shadowOf(adapter).setEnabled(false);
        MainActivity main = launch();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertFalse(bluetoothSwitch(main).isChecked());
    }

    @Test
    public void startWithNoAdapterDoesNothing() {
        // This flag is static, so it is restored in finally to keep later tests supplied with an
        // adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            MainActivity main = launch();
            assertNull(shadowOf(main).getNextStartedActivity());
            assertFalse(bluetoothSwitch(main).isChecked());
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    @Test
    public void uncheckingTheSwitchDisablesTheAdapter() {
        MainActivity main = launch();
        // The click toggles the switch from checked to unchecked, and the activity then disables
        // the adapter.
        bluetoothSwitch(main).performClick();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void checkingTheSwitchWithTheAdapterOffPromptsAndACancelUnchecksIt() {
        shadowOf(adapter).setEnabled(false);
        MainActivity main = launch();
        // This drops the prompt started at launch, so the next call returns the one started by the
        // click.
        shadowOf(main).getNextStartedActivityForResult();
        bluetoothSwitch(main).performClick();
        Intent prompt = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        // The switch stays checked while the prompt is open; a cancelled result unchecks it.
        assertTrue(bluetoothSwitch(main).isChecked());
        shadowOf(main).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertFalse(bluetoothSwitch(main).isChecked());
    }

    @Test
    public void adapterStateChangesKeepSwitchListsAndSocketInStep() throws Exception {
        MainActivity main = launch();
        // A connect comes first so that the OFF state has a socket to clear.
        tapSavedRow(main);
        // TURNING_OFF disables the switch and empties the saved list; OFF unchecks and re-enables
        // the switch, clears the socket and resets the label; ON checks the switch again.
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(bluetoothSwitch(main).isEnabled());
        assertEquals(0, rows(main, R.id.listViewSaved));
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.STATE_OFF);
        assertFalse(bluetoothSwitch(main).isChecked());
        assertTrue(bluetoothSwitch(main).isEnabled());
        assertNull(DeviceCommunication.getBluetoothSocket());
        assertEquals(main.getString(R.string.no_device_connected), MainActivity.deviceName);
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.STATE_ON);
        assertTrue(bluetoothSwitch(main).isChecked());
    }

    @Test
    public void adapterTurningOffOnTheReportScreenBringsBackMainActivity() throws Exception {
        ReportXmlActivity report = openReportScreen();
        // The receiver also acts while the report screen is in front, and it starts MainActivity
        // from there.
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.STATE_TURNING_OFF);
        Intent next = shadowOf(report).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void searchListsBondedDevicesAndFoundOnesUntilDiscoveryStops() {
        // A current device set before launch makes its saved row selected.
        DeviceCommunication.setCurrentDevice(register.getDevice());
        MainActivity main = launch();
        assertTrue(main.pairedLineMenus.get(0).isSelected());
        broadcast(BluetoothDevice.ACTION_FOUND, foundDevice(), 0);
        // The register is already bonded, so its ACTION_FOUND adds no row, and only the phone is
        // listed.
        broadcast(BluetoothDevice.ACTION_FOUND, register.getDevice(), 0);
        assertEquals(1, rows(main, R.id.listViewBTDevices));
        assertEquals("00:11:22:33:44:55", main.newLineMenus.get(0).getAddress());
        assertTrue(adapter.isDiscovering());
        // Seven seconds of looper time run the scheduled end of discovery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void tappingAFoundRowBondsItAndTheBondMovesItToTheSavedList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // a dialog over the screen pauses and resumes it
        controller.pause().resume();
        BluetoothDevice phone = foundDevice();
        broadcast(BluetoothDevice.ACTION_FOUND, phone, 0);
        // This makes createBond succeed, so the tap leaves the phone bonded.
        shadowOf(phone).setCreatedBond(true);
        ListView found = main.findViewById(R.id.listViewBTDevices);
        found.performItemClick(found, 0, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, phone.getBondState());
        // The bond broadcast moves the phone from the found list to the saved list.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, phone, 0);
        assertEquals(2, rows(main, R.id.listViewSaved));
        assertEquals(0, rows(main, R.id.listViewBTDevices));
    }

    @Test
    public void tappingASavedRowConnectsAndOpensTheReportScreen() throws Exception {
        MainActivity main = launch();
        // The returned intent is the activity started once the connect succeeds.
        Intent next = tapSavedRow(main);
        assertEquals(ReportXmlActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(DeviceCommunication.getBluetoothSocket().isConnected());
        assertEquals(FiscalCashRegister.NAME, MainActivity.deviceName);
        assertTrue(main.pairedLineMenus.get(0).isSelected());
        // a second tap, still connected, opens the report screen again
        assertEquals(ReportXmlActivity.class.getName(), tapSavedRow(main).getComponent().getClassName());
        assertTrue(main.pairedLineMenus.get(0).isSelected());
        assertTrue(DeviceCommunication.getBluetoothSocket().isConnected());
    }

    @Test
    public void aDeviceWithNoCachedUuidsConnectsOverTheSerialPort() throws Exception {
        // With no cached UUIDs, the connect still goes over the serial port service.
        shadowOf(register.getDevice()).setUuids(null);
        MainActivity main = launch();
        assertEquals(ReportXmlActivity.class.getName(), tapSavedRow(main).getComponent().getClassName());
        assertTrue(DeviceCommunication.getBluetoothSocket().isConnected());
    }

    @Test
    public void aFailedConnectShowsTheErrorAndResetsTheLabel() throws Exception {
        // In this setup, a socket to the serial port that is opened and closed before launch makes
        // the tap's connect fail. No activity then starts, so tapSavedRow returns null.
        register.getDevice().createRfcommSocketToServiceRecord(FiscalCashRegister.SERIAL_PORT).close();
        MainActivity main = launch();
        assertNull(tapSavedRow(main));
        assertEquals(main.getString(R.string.error_while_connecting), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.no_device_connected), MainActivity.deviceName);
        assertNull(DeviceCommunication.getBluetoothSocket());
        assertFalse(main.pairedLineMenus.get(0).isSelected());
    }

    @Test
    public void tappingTheBlueIconDisconnects() throws Exception {
        MainActivity main = launch();
        tapSavedRow(main);
        ListView saved = main.findViewById(R.id.listViewSaved);
        // The row is built fresh from the adapter, so its icon shows the current state: blue while
        // connected.
        View row = saved.getAdapter().getView(0, null, saved);
        ImageView icon = row.findViewById(R.id.iconBluetoothImage);
        assertEquals(R.drawable.bluetooth_icon_blue, shadowOf(icon.getDrawable()).getCreatedFromResId());
        BluetoothSocket socket = DeviceCommunication.getBluetoothSocket();
        // The icon tap closes the socket, clears the current device, turns the icon grey and
        // unselects the row.
        icon.performClick();
        assertFalse(socket.isConnected());
        assertNull(DeviceCommunication.getCurrentDevice());
        assertEquals(R.drawable.bluetooth_icon_grey, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(main.pairedLineMenus.get(0).isSelected());
    }

    @Test
    public void linkLossResetsTheLabelClosesTheSocketAndShowsMainActivity() throws Exception {
        MainActivity main = launch();
        tapSavedRow(main);
        BluetoothSocket socket = DeviceCommunication.getBluetoothSocket();
        // another device's link loss leaves the connection alone
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, foundDevice(), 0);
        assertTrue(socket.isConnected());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Only the register's link loss resets the label, closes and clears the socket, unselects
        // the row and starts MainActivity again.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, register.getDevice(), 0);
        assertEquals(main.getString(R.string.no_device_connected), MainActivity.deviceName);
        assertFalse(socket.isConnected());
        assertNull(DeviceCommunication.getBluetoothSocket());
        assertFalse(MainActivity.currentlySelected.isSelected());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After the lists are rebuilt by a new search, the row stays unselected.
        main.btnSearchForDeviceOnClick(null);
        assertFalse(main.pairedLineMenus.get(0).isSelected());
    }
}
