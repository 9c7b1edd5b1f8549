/*
 * GATT command handling layered on BleManager, left abstract only for characteristic results,
 * which subclasses receive in onReadWriteChangeCommandDone. The read and write starters issue the
 * operation on the socket's BluetoothGatt and report only a refused start as a failed command. The
 * asynchronous completion callbacks then look at the socket's last command, mostly checking its
 * type, and look at the GATT status. On success they confirm the command, broadcast the
 * command-done action with a Bundle of results and call processCommand. Otherwise onCommandFailed
 * gets an error_code such as gatt_error or wrong_command_handler. Enabling a notification takes
 * two queued steps: the local enable, then a write of the configuration descriptor.
 */
package eu.syderio.blelayer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.syderio.general.Assets;
import eu.syderio.general.L;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public abstract class SmartBleManager extends BleManager {

    /**
     * Key under which each socket keeps its recent RSSI readings, newest first, refreshed by
     * onReadRemoteRssiDone.
     */
    public static final String RSSI_STACK = "rssi_stack";
    /**
     * Key for the matching timestamps in milliseconds, kept in the same order as the RSSI list so
     * equal indexes belong to the same reading.
     */
    public static final String TIMESTAMP_STACK = "timestamp_stack";
    /**
     * Bundle key that carries descriptor bytes from setCharacteristicNotification to the queued
     * write-descriptor command; writeDescriptor reads them back from it.
     */
    public static final String BYTE_ARRAY = "byte_array";

    /**
     * Cap used by the two-argument addToStack, so each socket holds at most 10 RSSI readings and
     * 10 timestamps.
     */
    public static final int STACK_SIZE = 10;

    /**
     * 128-bit form of the standard 16-bit Client Characteristic Configuration descriptor 0x2902,
     * written to switch notifications or indications on and off at the remote device.
     */
    public static final String ClientCharacteristicConfiguration = get128bitUUID(0x2902);

    /**
     * Maps a characteristic UUID to the UUID of its owning service for getServiceUuid; 20 is only
     * the initial capacity.
     */
    protected final HashMap<String, String> serviceLink = new HashMap<String, String>(20);

    @Override
    protected synchronized void putCommand(int putMode, BleCommand command, boolean startImmediately) {
        // Commands arrive with a characteristic UUID; the service UUID is filled in here before
        // queuing and becomes null when the characteristic has no entry in serviceLink.
        command.setServiceUuid(getServiceUuid(command.getCharacteristicUuid()));
        super.putCommand(putMode, command, startImmediately);
    }

    @Override
    protected synchronized void readCharacteristic(String deviceAddress, String serviceUuid, String characteristicUuid, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        // A true result only means the read was started; the value arrives through
        // onCharacteristicReadDone, so only a refused start is handled here.
        boolean success = bluetoothGatt.readCharacteristic(characteristic);
        if (!success) {
            L.log(getClass(), "readCharacteristic was unsuccessfully");

            Bundle bundle = new Bundle();
            bundle.putString("error_code", "reading_characteristic_failed");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), getBleSocket(deviceAddress), bundle);
        }
    }

    @Override
    protected synchronized void setCharacteristicNotification(String deviceAddress, String serviceUuid, String characteristicUuid, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, Bundle data) {
        boolean success = false;
        // A missing flag means enable, so a Bundle without it turns the notification on.
        boolean enable = data.getBoolean("enable", true);
        BleSocket socket = getBleSocket(deviceAddress);
        BleCommand command = socket.getLastCommand();

        // This only changes local delivery of change events; the remote side must also be told
        // through its configuration descriptor, which the success branch queues.
        success = bluetoothGatt.setCharacteristicNotification(characteristic, enable);
        if (!success) {
            L.log(getClass(), "setCharacteristicNotification was unsuccessfully to set %b", enable);

            data.putString("error_code", "set_indicator_failed");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
        } else {
            List<BluetoothGattDescriptor> descs = characteristic.getDescriptors();
            // Descriptors are only logged; the follow-up write targets the configuration
            // descriptor by UUID whether or not it appears in this list.
            for (BluetoothGattDescriptor desc : descs) {
                L.log(getClass(), "desc: " + desc.getUuid());
            }
            // The local step counts as done here, with no separate completion callback; the
            // command returned by confirmCommand supplies the batch type for the follow-up write.
            command = socket.confirmCommand();
            // Enabling writes the indication value and disabling writes two zero bytes; the bytes
            // travel in this same Bundle under BYTE_ARRAY.
            data.putByteArray(BYTE_ARRAY, enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : new byte[]{0, 0});
            insertCommand(BleCommand.createWriteDescriptorCommand(deviceAddress, command.getBatchType(), serviceUuid, characteristicUuid, ClientCharacteristicConfiguration, data), true);
            // processCommand is called only after the descriptor write has been handed to
            // insertCommand.
            socket.processCommand();
        }
    }

    @Override
    protected void readDescriptor(String bluetoothAddress, String serviceUuid, String characteristicUuid, String descriptorUuid, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor) {
        // As with characteristic reads, only a refused start is reported here; the result comes
        // through onDescriptorReadDone.
        boolean success = bluetoothGatt.readDescriptor(descriptor);
        if (!success) {
            L.log(getClass(), "readDescriptor was unsuccessfully");

            Bundle bundle = new Bundle();
            bundle.putString("error_code", "reading_descriptor_failed");
            onCommandFailed(bluetoothAddress, getBatchType(bluetoothAddress), getBleSocket(bluetoothAddress), bundle);
        }
    }

    @Override
    protected synchronized void writeDescriptor(String deviceAddress, String serviceUuid, String characteristicUuid, String descriptorUuid, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, Bundle data) {
        BleSocket socket = getBleSocket(deviceAddress);
        // The bytes stored under BYTE_ARRAY are copied into the descriptor before the write
        // starts; the outcome arrives in onDescriptorWriteDone.
        byte[] byteArray = data.getByteArray(BYTE_ARRAY);
        descriptor.setValue(byteArray);
        boolean success = bluetoothGatt.writeDescriptor(descriptor);
        if (!success) {
            L.log(getClass(), "writeDescriptor was unsuccessfully");

            data.putString("error_code", "writing_descriptor_failed");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
        }
    }

    @Override
    protected synchronized void onDescriptorReadDone(String deviceAddress, int batchType, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
        BleSocket socket = getBleSocket(deviceAddress);
        Bundle data = new Bundle();
        data.putInt("gatt_status", status);

        BleCommand command = socket.getLastCommand();
        // A completion is accepted only when the socket's last command is a descriptor read; a
        // null or different command fails with wrong_command_handler even when the GATT status was
        // success.
        boolean success = command != null && command.isCommandType(COMMAND_READ_DESCRIPTOR);
        if (success) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Order shared by the success paths in this class: confirm the command, broadcast
                // done with the Bundle, then call processCommand. Here the Bundle carries only
                // gatt_status, not the descriptor value.
                socket.confirmCommand();
                sendBroadcast("eu.syderio.blelayer.action_command_done", data);
                socket.processCommand();
            } else {
                data.putString("error_code", "gatt_error");
                onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
            }
        } else {
            data.putString("error_code", "wrong_command_handler");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
        }
    }

    @Override
    protected synchronized void onDescriptorWriteDone(String deviceAddress, int batchType, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
        BleSocket socket = getBleSocket(deviceAddress);
        Bundle data = new Bundle();
        data.putInt("gatt_status", status);

        BleCommand command = socket.getLastCommand();
        // Same check against COMMAND_WRITE_DESCRIPTOR; the descriptor write queued by
        // setCharacteristicNotification finishes here.
        boolean success = command != null && command.isCommandType(COMMAND_WRITE_DESCRIPTOR);
        if (success) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                socket.confirmCommand();
                sendBroadcast("eu.syderio.blelayer.action_command_done", data);
                socket.processCommand();
            } else {
                data.putString("error_code", "gatt_error");
                onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
            }
        } else {
            data.putString("error_code", "wrong_command_handler");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
        }
    }

    @Override
    protected synchronized void onReliableWriteCompleteDone(String deviceAddress, int batchType, BluetoothGatt bluetoothGatt, int status) {
        BleSocket socket = getBleSocket(deviceAddress);
        Bundle data = new Bundle();
        data.putInt("gatt_status", status);

        socket.getLastCommand();
        // No command type is checked here, so the GATT status alone decides between done and
        // failed.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            socket.confirmCommand();
            sendBroadcast("eu.syderio.blelayer.action_command_done", data);
            socket.processCommand();
        } else {
            data.putString("error_code", "gatt_error");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
        }
    }

    @Override
    protected synchronized void onReadRemoteRssiDone(String deviceAddress, int batchType, BluetoothGatt bluetoothGatt, int rssi, long timestampMillis, long elapsedRealtimeMillis, long elapsedRealtimeNanos, int status) {
        BleSocket socket = getBleSocket(deviceAddress);
        Bundle data = new Bundle();
        data.putInt("gatt_status", status);

        BleCommand command = socket.getLastCommand();
        boolean success = command != null && command.isCommandType(COMMAND_READ_RSSI);
        if (success) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // On success the Bundle gets the reading and three clocks: wall-clock millis,
                // elapsed-realtime millis and nanos.
                data.putInt("rssi", rssi);
                data.putLong("timestamp", timestampMillis);
                data.putLong("elapsed_reatime", elapsedRealtimeMillis);
                data.putLong("elapsed_reatime_nanos", elapsedRealtimeNanos);

                // Both lists live on the socket between reads; each new value goes to the front
                // and the oldest drops once STACK_SIZE is reached.
                LinkedList<Integer> rssiStack = socket.getLinkedList(RSSI_STACK);
                rssiStack = addToStack(rssiStack, rssi);
                // addToStack creates a list when none was stored yet, so the result is written
                // back under the same key.
                socket.putSerializable(RSSI_STACK, rssiStack);

                LinkedList<Long> timestampStack = socket.getLinkedList(TIMESTAMP_STACK);
                timestampStack = addToStack(timestampStack, timestampMillis);
                socket.putSerializable(TIMESTAMP_STACK, timestampStack);

                // These loops only log the stored history and change nothing.
                for (int i = 0; i < rssiStack.size(); i++) {
                    L.log(getClass(), "rssiStack[%d]: %d", i, rssiStack.get(i));
                }
                for (int i = 0; i < timestampStack.size(); i++) {
                    L.log(getClass(), "timestampStack[%d]: %d", i, timestampStack.get(i));
                    L.log(getClass(), "timestampStack[%d]: %s", i, Assets.getDateTime(timestampStack.get(i).longValue()));
                }


                socket.confirmCommand();
                sendBroadcast("eu.syderio.blelayer.action_command_done", data);
                socket.processCommand();
            } else {
                data.putString("error_code", "gatt_error");
                onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
            }
        } else {
            data.putString("error_code", "wrong_command_handler");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
        }
    }

    protected <E> LinkedList<E> addToStack(LinkedList<E> stack, E value) {
        return addToStack(stack, value, STACK_SIZE);
    }

    /**
     * Keeps a bounded newest-first list: a null stack starts a new list, entries are dropped from
     * the tail until there is room for one more, then the value goes to the head. stackSize must
     * be at least 1; with 0 the loop keeps calling removeLast on an empty list, which throws
     * NoSuchElementException.
     */
    protected <E> LinkedList<E> addToStack(LinkedList<E> stack, E value, int stackSize) {
        if (stack == null) {
            stack = new LinkedList<>();
        }
        // Example with stackSize 10: a full list of 10 loses its last entry, leaving 9, then
        // addFirst brings it back to 10 with the new value at index 0.
        while (stack.size() >= stackSize) {
            stack.removeLast();
        }
        stack.addFirst(value);
        return stack;
    }

    /**
     * Unbounded counterpart of addToStack: appends at the tail, creating the list when it is null,
     * and never drops entries.
     */
    protected <E> LinkedList<E> addToList(LinkedList<E> list, E value) {
        if (list == null) {
            list = new LinkedList<>();
        }
        list.addLast(value);
        return list;
    }

    @Override
    protected synchronized void onMtuChangeDone(String deviceAddress, int batchType, BluetoothGatt bluetoothGatt, int mtu, int status) {
        BleSocket socket = getBleSocket(deviceAddress);
        Bundle data = new Bundle();
        data.putInt("gatt_status", status);

        BleCommand command = socket.getLastCommand();
        // MTU changes complete against COMMAND_READ_MTU; the new value goes into the Bundle under
        // mtu only on success.
        boolean success = command != null && command.isCommandType(COMMAND_READ_MTU);
        if (success) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                data.putInt("mtu", mtu);
                socket.confirmCommand();
                sendBroadcast("eu.syderio.blelayer.action_command_done", data);
                socket.processCommand();
            } else {
                data.putString("error_code", "gatt_error");
                onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
            }
        } else {
            data.putString("error_code", "wrong_command_handler");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
        }
    }

    @Override
    protected synchronized void onSleepDone(String deviceAddress, int batchType) {
        BleSocket socket = getBleSocket(deviceAddress);
        Bundle data = new Bundle();

        // Sleep has no GATT status and no command type check, so this always confirms and moves
        // on.
        socket.confirmCommand();
        sendBroadcast("eu.syderio.blelayer.action_command_done", data);
        socket.processCommand();
    }

    @Override
    protected synchronized void onConnected(String deviceAddress, int batchType, Bundle data, BluetoothGatt bluetoothGatt, int status, int newState) {
        L.log(getClass(), "onConnected deviceAddress: %s, status: %s, newState: %s, gatt %s", deviceAddress, getGattStatusName(status), getBluetoothConnectionStateName(newState), bluetoothGatt != null ? "has" : "none");
        BleSocket socket = getBleSocket(deviceAddress);
        // Each callback stores the gatt it received on the socket first, so later commands use the
        // handle from the latest event.
        socket.setBluetoothGatt(bluetoothGatt);

        // The stop-connect runnable is removed from the handler before any check, so it cannot run
        // after this callback, whether connecting succeeded or not.
        handler.removeCallbacks(socket.getStopConnectRunnable());
        BleCommand command = socket.getLastCommand();
        data.putInt("gatt_status", status);
        boolean success = command != null && command.isCommandType(COMMAND_CONNECT);
        if (success) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                socket.confirmCommand();
                data.putInt("command_type", command.getCommandType());
                sendBroadcast("eu.syderio.blelayer.action_command_done", data);
                socket.processCommand();
            } else {
                // A failed connect is reported as connecting_failed rather than the generic
                // gatt_error.
                data.putString("error_code", "connecting_failed");
                onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
            }
        } else {
            data.putString("error_code", "wrong_command_handler");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
        }
    }

    @Override
    protected synchronized void onServicesDiscoverDone(String deviceAddress, int batchType, Bundle data, BluetoothGatt bluetoothGatt, int status) {
        L.log(getClass(), "onServicesDiscoverDone deviceAddress: %s, status: %s, bluetoothGatt: %s", deviceAddress, getGattStatusName(status), bluetoothGatt != null ? "has" : "none");

        BleSocket socket = getBleSocket(deviceAddress);

        socket.setBluetoothGatt(bluetoothGatt);

        BleCommand lastCommand = socket.getLastCommand();
        // Only this handler adds batch_type to the broadcast Bundle.
        data.putInt("batch_type", batchType);
        data.putInt("gatt_status", status);

        boolean success = lastCommand != null && lastCommand.isCommandType(COMMAND_DISCOVER_SERVICES);
        if (success) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                socket.confirmCommand();
                data.putInt("command_type", lastCommand.getCommandType());
                sendBroadcast("eu.syderio.blelayer.action_command_done", data);
                socket.processCommand();
            } else {
                data.putString("error_code", "gatt_error");
                onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
            }
        } else {
            data.putString("error_code", "wrong_command_handler");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
        }
    }

    @Override
    protected synchronized void onDisconnected(String deviceAddress, int batchType, Bundle data, BluetoothGatt gatt, int status, int newState) {
        L.log(getClass(), "onDisconnected deviceAddress: %s, status: %s, newState: %s, bluetoothGatt: %s", deviceAddress, getGattStatusName(status), getBluetoothConnectionStateName(newState), gatt != null ? "has" : "none");

        BleSocket socket = getBleSocket(deviceAddress);
        socket.setBluetoothGatt(gatt);

        BleCommand command = socket.getLastCommand();
        data.putInt("gatt_status", status);
        if (command != null) {
            // command_type is recorded whenever a last command exists, even one that then counts
            // as the wrong type.
            data.putInt("command_type", command.getCommandType());
        }

        // A null last command is handled like a disconnect command, so a disconnect with nothing
        // pending still removes the socket on success; only a different pending command fails with
        // wrong_command_handler.
        if (command != null && !command.isCommandType(COMMAND_DISCONNECT)) {
            data.putString("error_code", "wrong_command_handler");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
        } else {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                socket.confirmCommand();
                // The socket is removed and the gatt closed before the broadcast, and
                // processCommand then still runs on this socket object.
                removeBleSocket(socket);
                if (gatt != null) {
                    gatt.close();
                }
                sendBroadcast("eu.syderio.blelayer.action_command_done", data);
                socket.processCommand();
            } else {
                data.putString("error_code", "gatt_error");
                onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
            }
        }
    }

    /**
     * Common sink for characteristic results. Reads pass COMMAND_READ_CHARACTERISTIC, writes
     * COMMAND_WRITE_CHARACTERISTIC and change events COMMAND_SET_INDICATOR. Change events carry no
     * status, so GATT_SUCCESS is passed for them.
     */
    protected abstract void onReadWriteChangeCommandDone(String deviceAddress, int batchType, int commandType, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, String serviceUuid, String characteristicUuid, int status);

    @Override
    protected synchronized void onCharacteristicReadDone(String deviceAddress, int batchType, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        BleSocket socket = getBleSocket(deviceAddress);
        socket.setBluetoothGatt(bluetoothGatt);

        // UUIDs come from the characteristic and its owning service as reported by the callback,
        // not from the queued command; read, write and change all end in
        // onReadWriteChangeCommandDone, differing only in the command type passed.
        final String characteristicUuid = characteristic.getUuid().toString();
        final String serviceUuid = characteristic.getService().getUuid().toString();

        onReadWriteChangeCommandDone(deviceAddress, batchType, COMMAND_READ_CHARACTERISTIC, bluetoothGatt, characteristic, serviceUuid, characteristicUuid, status);
    }

    @Override
    protected synchronized void onCharacteristicWriteDone(String deviceAddress, int batchType, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        BleSocket socket = getBleSocket(deviceAddress);
        socket.setBluetoothGatt(bluetoothGatt);

        final String characteristicUuid = characteristic.getUuid().toString();
        final String serviceUuid = characteristic.getService().getUuid().toString();

        onReadWriteChangeCommandDone(deviceAddress, batchType, COMMAND_WRITE_CHARACTERISTIC, bluetoothGatt, characteristic, serviceUuid, characteristicUuid, status);
    }

    @Override
    protected synchronized void onCharacteristicChangeDone(String deviceAddress, int batchType, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        BleSocket socket = getBleSocket(deviceAddress);
        socket.setBluetoothGatt(bluetoothGatt);

        final String characteristicUuid = characteristic.getUuid().toString();
        final String serviceUuid = characteristic.getService().getUuid().toString();

        onReadWriteChangeCommandDone(deviceAddress, batchType, COMMAND_SET_INDICATOR, bluetoothGatt, characteristic, serviceUuid, characteristicUuid, BluetoothGatt.GATT_SUCCESS);
    }

    public String getServiceUuid(String characteristicUuid) {
        // Returns null for a null or empty UUID and for any characteristic not registered in
        // serviceLink.
        return !TextUtils.isEmpty(characteristicUuid) && serviceLink != null ? serviceLink.get(characteristicUuid) : null;
    }
}
