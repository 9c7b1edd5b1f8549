/*
 * Stand-in for one Bluetooth LE gate (or lock) controller, the peripheral that GateManager talks
 * to: its identity (address, name, model number code, firmware revision, serial number = the 10
 * bytes it gives as IBS5), its PUK (none yet, or set) and PIN with the PIN tries left, its relay
 * (open or closed, pulse delay in 1/32768 s, auto-close) and the nonces of the link it has. It
 * answers the reads and acts on the writes of one GATT link at a time as the firmware would: the
 * PUK, new PIN and PIN arrive encrypted with eu.syderio.gatecrypto.Crypto under the link's IBS5 and
 * IBS7 nonces and are checked against its own values (a wrong PUK ends the link); higher-crypto
 * firmware gives its activate code, encrypted under the PUK, as IBS5 once the PUK was accepted.
 * Gates puts it on the air; IotHub opens it over the hub.
 */
package eu.syderio.standin;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import eu.syderio.gate.GateManager;
import eu.syderio.gatecrypto.Crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class GateStandIn {

    private static final SecureRandom random = new SecureRandom();

    private final String address;
    private final int modelCode;
    private final String firmwareRevision;
    private final byte[] serial;
    private final byte[] activate = new byte[6];
    private final int maxPinTries;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String name;
    private String puk;
    private String pin;
    private int pinTries;
    private boolean open;
    private int delay;
    private boolean autoClose;
    private int rssi = -60;
    private boolean inRange = true;

    /** IBS7 as the next link reads it; the link's own nonces and what was accepted on it. */
    private byte[] ibs7 = new byte[4];
    private byte[] ibs7old;
    private byte[] ibs7new;
    private boolean pukAccepted;
    private byte pinState;
    private boolean dropLink;

    private final Runnable pulseEnd = new Runnable() {
        @Override
        public void run() {
            synchronized (GateStandIn.this) {
                open = false;
            }
        }
    };

    /**
     * serialNumber: the 10 bytes of IBS5 in hex; puk: 14 characters, or null for none yet; pin: 6
     * digits, or null for none yet; pinTries: the tries a wrong PIN may use up; delay: the pulse
     * length in 1/32768 s, 0 for the bistable (open/close) mode.
     */
    public GateStandIn(String address, String name, int modelCode, String firmwareRevision, String serialNumber,
                       String puk, String pin, int pinTries, boolean open, int delay, boolean autoClose) {
        this.address = address;
        this.name = name;
        this.modelCode = modelCode;
        this.firmwareRevision = firmwareRevision;
        this.serial = GateManager.hexStringToByteArray(serialNumber);
        this.puk = puk;
        this.pin = pin;
        this.maxPinTries = pinTries;
        this.pinTries = pinTries;
        this.open = open;
        this.delay = delay;
        this.autoClose = autoClose;
        random.nextBytes(activate);
        random.nextBytes(ibs7);
    }

    public String getAddress() {
        return address;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized String getPuk() {
        return puk;
    }

    public synchronized String getPin() {
        return pin;
    }

    public synchronized int getPinTries() {
        return pinTries;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized int getDelay() {
        return delay;
    }

    public synchronized boolean isAutoClose() {
        return autoClose;
    }

    public synchronized int getRssi() {
        return rssi;
    }

    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public synchronized boolean isInRange() {
        return inRange;
    }

    synchronized void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** A new link: it reads the stored IBS7 as its old nonce and starts with nothing accepted. */
    synchronized void linkUp() {
        ibs7old = ibs7.clone();
        ibs7new = null;
        pukAccepted = false;
        pinState = GateManager.PIN_STATE_NO_PIN_YET;
        dropLink = false;
    }

    /** True once after a write that makes the gate end the link. */
    synchronized boolean takeDrop() {
        boolean drop = dropLink;
        dropLink = false;
        return drop;
    }

    synchronized byte[] read(String uuid) {
        if (GateManager.ModelNumber.equals(uuid)) {
            return String.valueOf(modelCode).getBytes(StandardCharsets.UTF_8);
        } else if (GateManager.FirmwareRevision.equals(uuid)) {
            return firmwareRevision.getBytes(StandardCharsets.UTF_8);
        } else if (GateManager.Ibs5.equals(uuid)) {
            return pukAccepted && isHigherCrypto() ? secret() : serial.clone();
        } else if (GateManager.Ibs7.equals(uuid)) {
            return ibs7old.clone();
        } else if (GateManager.Puk.equals(uuid)) {
            return new byte[]{(byte) (puk != null ? 1 : 0)};
        } else if (GateManager.PinState.equals(uuid)) {
            return new byte[]{pinState};
        } else if (GateManager.PinTries.equals(uuid)) {
            return new byte[]{(byte) pinTries};
        } else if (GateManager.Name.equals(uuid)) {
            return Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 20);
        } else if (GateManager.Delay.equals(uuid)) {
            byte[] value = new byte[isDelay32bit() ? 4 : 2];
            for (int i = 0; i < value.length; i++) {
                value[i] = (byte) (delay >> (8 * i));
            }
            return value;
        } else if (GateManager.State.equals(uuid)) {
            return new byte[]{(byte) (open ? 1 : 0)};
        } else if (GateManager.AutoClose.equals(uuid)) {
            return new byte[]{(byte) (autoClose ? 1 : 0)};
        }
        return null;
    }

    /** Acts on a write and gives the GATT status of its answer. */
    synchronized int write(String uuid, byte[] value) {
        if (GateManager.Ibs7.equals(uuid)) {
            ibs7new = Arrays.copyOf(value, 4);
            ibs7 = ibs7new.clone();
            return BluetoothGatt.GATT_SUCCESS;
        } else if (GateManager.Puk.equals(uuid)) {
            pukAccepted = checkPuk(value);
            dropLink = !pukAccepted;
            return BluetoothGatt.GATT_SUCCESS;
        } else if (GateManager.NewPin.equals(uuid)) {
            if (!pukAccepted) {
                return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            }
            byte[] plain = crypt(2, value, null, pinActivate(), false, pinStyle());
            pin = new String(Arrays.copyOf(plain, 6), StandardCharsets.UTF_8);
            pinTries = maxPinTries;
            pinState = GateManager.PIN_STATE_NO_PIN_YET;
            return BluetoothGatt.GATT_SUCCESS;
        } else if (GateManager.Pin.equals(uuid)) {
            pinState = checkPin(value);
            return BluetoothGatt.GATT_SUCCESS;
        } else if (pinState != GateManager.PIN_STATE_VALID_PIN) {
            return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
        } else if (GateManager.Open.equals(uuid)) {
            setOpen(value.length > 0 && value[0] != 0);
        } else if (GateManager.Name.equals(uuid)) {
            int length = 0;
            while (length < value.length && value[length] != 0) length++;
            name = new String(value, 0, length, StandardCharsets.UTF_8);
        } else if (GateManager.Delay.equals(uuid)) {
            int newDelay = 0;
            for (int i = 0; i < value.length; i++) {
                newDelay |= (value[i] & 0xff) << (8 * i);
            }
            delay = newDelay;
        } else {
            autoClose = value.length > 0 && value[0] != 0;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** The hub's link: it has the PIN in clear, which the gate checks as a PIN try, then the open value. */
    synchronized boolean openByHub(byte[] pinBytes, boolean open) {
        if (pin == null || pinTries <= 0) {
            return false;
        }
        if (!Arrays.equals(pinBytes, pin.getBytes(StandardCharsets.UTF_8))) {
            pinTries--;
            return false;
        }
        pinTries = maxPinTries;
        setOpen(open);
        return true;
    }

    private void setOpen(boolean open) {
        this.open = open;
        handler.removeCallbacks(pulseEnd);
        if (open && delay > 0) {
            handler.postDelayed(pulseEnd, delay * 1000L / 32768);
        }
    }

    private byte checkPin(byte[] value) {
        if (pin == null) {
            return GateManager.PIN_STATE_NO_PIN_YET;
        }
        if (pinTries <= 0) {
            return GateManager.PIN_STATE_NO_MORE_TRIES;
        }
        byte[] own = pin.getBytes(StandardCharsets.UTF_8);
        if (startsWith(crypt(2, value, own, pinActivate(), false, pinStyle()), own)) {
            pinTries = maxPinTries;
            return GateManager.PIN_STATE_VALID_PIN;
        }
        pinTries--;
        return pinTries > 0 ? GateManager.PIN_STATE_INVALID_PIN : GateManager.PIN_STATE_NO_MORE_TRIES;
    }

    /**
     * Higher-crypto firmware takes the first 10 PUK characters reversed, under the PUK itself once
     * it has one; older firmware takes all 14 characters. A gate with no PUK yet takes the one it
     * is sent.
     */
    private boolean checkPuk(byte[] value) {
        boolean higher = isHigherCrypto();
        if (puk == null) {
            byte[] plain = crypt(2, value, null, new byte[]{}, true, 0);
            byte[] received = Arrays.copyOf(plain, higher ? 10 : 14);
            if (higher) {
                GateManager.reverse(received);
            }
            puk = new String(received, StandardCharsets.UTF_8);
            return true;
        }
        byte[] own = puk.getBytes(StandardCharsets.UTF_8);
        if (higher) {
            own = Arrays.copyOf(own, 10);
            GateManager.reverse(own);
        }
        return startsWith(crypt(2, value, own, new byte[]{}, true, higher ? 1 : 0), own);
    }

    /** The activate code under the PUK, as the app reverses and decrypts it. */
    private byte[] secret() {
        byte[] key = Arrays.copyOf(puk.getBytes(StandardCharsets.UTF_8), 10);
        GateManager.reverse(key);
        byte[] plain = new byte[16];
        random.nextBytes(plain);
        for (int i = 0; i < 6; i++) {
            plain[15 - i] = activate[i];
        }
        byte[] secret = Arrays.copyOf(crypt(1, plain, key, new byte[]{0}, true, 1), 16);
        GateManager.reverse(secret);
        return secret;
    }

    private byte[] pinActivate() {
        return isHigherCrypto() ? activate : new byte[]{};
    }

    private int pinStyle() {
        return isHigherCrypto() ? 1 : 0;
    }

    private byte[] crypt(int mode, byte[] data, byte[] key, byte[] activate, boolean isPuk, int style) {
        try {
            return new Crypto().crypt(mode, data, key, serial, ibs7old, ibs7new, activate, mode == 1, isPuk, style);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    private static boolean startsWith(byte[] value, byte[] start) {
        return value != null && value.length >= start.length && Arrays.equals(Arrays.copyOf(value, start.length), start);
    }

    private int firmwareCode() {
        return Integer.parseInt(firmwareRevision.split("-")[0].replace(".", ""));
    }

    private boolean isHigherCrypto() {
        return (modelCode == 2 && firmwareCode() >= 30) || (modelCode == 3 && firmwareCode() >= 10);
    }

    private boolean isDelay32bit() {
        return (modelCode == 2 && firmwareCode() >= 22) || (modelCode == 3 && firmwareCode() >= 10);
    }
}
