/*
 * Starts the stand-ins of this folder for the start (README) and the tests: the key server and
 * the version server on loopback, with the app's settings pointed at them, and the phone's
 * contacts. The camera stand-in comes in with the runner's @Config shadows.
 */
package eu.syderio.standin;

import eu.syderio.keychain.BuildConfig;

import java.io.IOException;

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
        ContactsProvider.install();
    }
}
