/*
 * Starts the stand-ins of this folder for the start (README) and the tests: the key server and
 * the version server on loopback, with the app's settings pointed at them (the hub's too), the
 * phone's contacts, and a phone with Bluetooth LE switched on. The gates (Gates.install), the hub
 * (IotHub) and the camera (the runner's @Config shadows, CameraStandIn.show) are each run's own.
 */
package eu.syderio.standin;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import eu.syderio.keychain.BuildConfig;

import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

public class StandIns {

    public static KeyServer keyServer;
    public static VersionServer versionServer;

    /** Starts the servers once for this JVM, and puts the contacts into this run's phone. */
    public static void start() throws IOException {
        if (keyServer == null) {
            keyServer = new KeyServer("YOUR_KUMULOS_SECRET_KEY");
            versionServer = new VersionServer(BuildConfig.VERSION_NAME, "https://example.com/keychain").start();
        }
        System.setProperty("keychain.kumulos.url", keyServer.getUrlPattern());
        System.setProperty(VersionServer.URL_PROPERTY, versionServer.getUrl());
        System.setProperty("keychain.hub.host", "127.0.0.1");
        ContactsProvider.install();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }
}
