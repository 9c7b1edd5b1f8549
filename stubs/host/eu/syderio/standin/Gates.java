/*
 * Stand-in for the radio between the phone and the gates: puts GateStandIns on Robolectric's
 * Bluetooth shadows. Every 500 ms of the main looper's clock each gate in range advertises to the
 * scans the app has running whose filters match it: an iBeacon frame (manufacturer 76) with the
 * gate service UUID, major and minor being the last four bytes of its address, under its name.
 * connectGatt to a gate in range links it (out of range nothing answers): the gate offers its
 * services, answers each GATT request, and the answers reach the app's callback on the main looper,
 * as the Bluetooth stack hands them on; BluetoothManager reports the linked gates as connected.
 *
 * Use, once the Application is created: Gates gates = Gates.install(gate1, gate2). The phone side
 * stays the test's: Bluetooth on (ShadowBluetoothAdapter.setEnabled), FEATURE_BLUETOOTH_LE
 * (ShadowPackageManager.setSystemFeature) and the location permission granted. Advertising keeps
 * a task on the main looper, so move it on with idleFor or runToEndOfTasks, not runUntilEmpty.
 */
package eu.syderio.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import eu.syderio.gate.GateManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Gates {

    private static final long ADVERTISING_INTERVAL = 500;

    /** The status of a link the gate ended, and of one lost out of range. */
    private static final int STATUS_PEER_TERMINATED = 19;
    private static final int STATUS_CONNECTION_TIMEOUT = 8;

    private final List<GateStandIn> gates = new ArrayList<>();
    private final Map<String, BluetoothGatt> links = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothManager bluetoothManager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    private final BluetoothAdapter adapter = bluetoothManager.getAdapter();

    public static Gates install(GateStandIn... gates) {
        return new Gates(gates);
    }

    private Gates(GateStandIn... list) {
        for (final GateStandIn gate : list) {
            gates.add(gate);
            ShadowBluetoothDevice device = Shadow.extract(adapter.getRemoteDevice(gate.getAddress()));
            device.setName(gate.getName());
            device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
                @Override
                public void onNewGattConnection(BluetoothGatt gatt) {
                    attach(gate, gatt);
                }
            });
        }
        handler.post(advertise);
    }

    /** Out of range a gate no longer advertises or answers, and its link is lost. */
    public void setInRange(GateStandIn gate, boolean inRange) {
        gate.setInRange(inRange);
        if (!inRange && links.containsKey(gate.getAddress())) {
            drop(gate, STATUS_CONNECTION_TIMEOUT);
        }
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowScanner.getActiveScans())) {
                    for (GateStandIn gate : gates) {
                        if (scan.scanCallback() != null && gate.isInRange()) {
                            ScanResult result = scanResult(gate);
                            if (matches(scan.scanFilters(), result)) {
                                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                            }
                        }
                    }
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    private ScanResult scanResult(GateStandIn gate) {
        byte[] address = GateManager.getDeviceAddressByteArray(gate.getAddress());
        UUID uuid = UUID.fromString(GateManager.GateService);
        ByteBuffer frame = ByteBuffer.allocate(30);
        frame.put(new byte[]{2, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        frame.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        frame.put(address, 2, 4).put((byte) 0xc5);
        return new ScanResult(adapter.getRemoteDevice(gate.getAddress()), ScanRecord.parseFromBytes(frame.array()),
                gate.getRssi(), SystemClock.elapsedRealtimeNanos());
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** A new BluetoothGatt of the app's: the gate answers it, if in range, once the stack has linked. */
    private void attach(final GateStandIn gate, final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        shadowGatt.setGattCallback(new Link(gate, gatt, shadowGatt.getGattCallback()));
        final List<BluetoothGattService> services = services();
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!gate.isInRange() || shadowGatt.isClosed()) {
                    return;
                }
                gate.linkUp();
                // the shadow answers a read only while the characteristic holds a value
                for (BluetoothGattService service : services) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                            characteristic.setValue(gate.read(characteristic.getUuid().toString()));
                        }
                    }
                }
                shadowGatt.setRssi(gate.getRssi());
                links.put(gate.getAddress(), gatt);
                publishConnected();
                shadowGatt.notifyConnection(gate.getAddress());
            }
        });
    }

    private void drop(GateStandIn gate, int status) {
        BluetoothGatt gatt = links.get(gate.getAddress());
        if (gatt != null) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            ((Link) shadowGatt.getGattCallback()).dropStatus = status;
            shadowGatt.notifyDisconnection(gate.getAddress());
        }
    }

    /** The linked gates are the ones BluetoothManager.getConnectionState reports connected. */
    private void publishConnected() {
        ShadowBluetoothManager.reset();
        ShadowBluetoothManager shadowManager = Shadow.extract(bluetoothManager);
        for (String address : links.keySet()) {
            shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, adapter.getRemoteDevice(address));
        }
    }

    private static List<BluetoothGattService> services() {
        final int read = BluetoothGattCharacteristic.PROPERTY_READ, write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattService information = service(GateManager.DeviceInformationProfileService);
        add(information, read, GateManager.ModelNumber, GateManager.FirmwareRevision);
        BluetoothGattService ibsec = service(GateManager.IbsecService);
        add(ibsec, read, GateManager.Ibs5, GateManager.PinState, GateManager.PinTries);
        add(ibsec, write, GateManager.Pin, GateManager.NewPin);
        add(ibsec, read | write, GateManager.Puk, GateManager.Ibs7, GateManager.Name);
        BluetoothGattService gate = service(GateManager.GateService);
        add(gate, read, GateManager.State);
        add(gate, write, GateManager.Open);
        add(gate, read | write, GateManager.AutoClose, GateManager.Delay);
        return Arrays.asList(information, ibsec, gate);
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void add(BluetoothGattService service, int properties, String... uuids) {
        for (String uuid : uuids) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
    }

    /**
     * Stands between the shadow, which calls it at once, and the app's callback: the gate answers
     * here and the answer is handed on from the main looper.
     */
    private class Link extends BluetoothGattCallback {
        private final GateStandIn gate;
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        int dropStatus = BluetoothGatt.GATT_SUCCESS;

        Link(GateStandIn gate, BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gate = gate;
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                app.onConnectionStateChange(g, status, newState);
                return;
            }
            if (links.get(gate.getAddress()) == gatt) {
                links.remove(gate.getAddress());
                publishConnected();
            }
            final int reason = dropStatus != BluetoothGatt.GATT_SUCCESS ? dropStatus : status;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(g, reason, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, byte[] request, final int status) {
            final byte[] value = gate.read(characteristic.getUuid().toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(value);
                    app.onCharacteristicRead(g, characteristic, value, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, int status) {
            final int answer = gate.write(characteristic.getUuid().toString(), characteristic.getValue().clone());
            if (GateManager.Name.equals(characteristic.getUuid().toString())) {
                ((ShadowBluetoothDevice) Shadow.extract(g.getDevice())).setName(gate.getName());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(g, characteristic, answer);
                }
            });
            if (gate.takeDrop()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        drop(gate, STATUS_PEER_TERMINATED);
                    }
                });
            }
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt g, final int rssi, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    app.onReadRemoteRssi(g, rssi, status);
                }
            });
        }
    }
}
