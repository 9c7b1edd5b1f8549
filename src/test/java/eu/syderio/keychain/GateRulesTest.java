/*
 * Holds four independent tests, each building its own gates with gate and storing keys with key
 * before the app starts. The first reads the search list's rows and taps two of them. The second
 * opens ChangePinFragment while the gate is out of range and tries again once it is reachable. The
 * third slides keys on the keychain to see the search dialog, the pulse gate closing and the close
 * icon of an absent gate. The last works only on a gate socket's command queue.
 */
package eu.syderio.keychain;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.syderio.blelayer.BleCommand;
import eu.syderio.blelayer.BleManager;
import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.keychain.fragments.ChangePinFragment;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.SearchDeviceFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the gate jobs: the search list, the PIN change's errors, unlocking a key. */
public class GateRulesTest extends AppRun {

    private static final String A1 = "00:07:80:2D:FD:A1", A2 = "00:07:80:2D:FD:A2", A3 = "00:07:80:2D:FD:A3";

    /** Strongest signal first; a stored key under its own name and not taken again; a lock not yet. */
    @Test
    public void searchListOrderKnownKeysAndUnsupportedModels() throws Exception {
        // The signals put the lock first (-50), the known gate second (-70) and the far one last
        // (-90), the order the titles are expected in.
        GateStandIn known = gate(A1, "Garage", 2, "1234567890ABCD", "135790", 0), lock = gate(A2, "Shed", 3, null, null, 0),
                far = gate(A3, "Barn", 2, null, null, 0);
        known.setRssi(-70);
        lock.setRssi(-50);
        far.setRssi(-90);
        Gates.install(known, lock, far);
        // The stored key for A1 is named Back door, so its row must show that name instead of the
        // gate's Garage.
        key(walkthroughSeen(), A1, "Back door", 2, "135790");
        start();
        waitForPage(KeychainFragment.class);
        click(R.id.fab);
        waitForPage(SearchDeviceFragment.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The list has four children, but only rows 1 to 3 are checked, one per gate.
        waitFor(() -> list.getChildCount() == 4);
        String[] titles = {"Shed (" + Assets.getOfficalName(3) + ")", "Back door (" + Assets.getOfficalName(2) + ")", "Barn (" + Assets.getOfficalName(2) + ")"};
        for (int row = 1; row <= 3; row++) {
            assertEquals(titles[row - 1], ((TextView) list.getChildAt(row).findViewById(R.id.info_text)).getText().toString());
        }
        // Tapping the stored key only shows a toast naming the stored key.
        tapRow(list, 2);
        assertEquals(activity.getString(R.string.toast_X_is_already_added, "Back door"), ShadowToast.getTextOfLatestToast());
        // The model 3 gate, built with firmware 1.2, is refused as not yet supported, and the page
        // stays on the search.
        tapRow(list, 1);
        assertEquals(activity.getString(R.string.toast_Not_supported_device_yet), ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof SearchDeviceFragment);
    }

    /** A gate out of reach is a connection error, tried again once the gate is near. */
    @Test
    public void changePinTriesAgainAfterTheGateWasOutOfReach() throws Exception {
        GateStandIn gate = gate(A1, "Garage", 2, "1234567890ABCD", "135790", 32768);
        Gates gates = Gates.install(gate);
        // The gate starts out of range, so the first PIN change must end in a connection error
        // with the PIN unchanged.
        gates.setInRange(gate, false);
        PreferenceHelper prefs = walkthroughSeen();
        start();
        waitForPage(KeychainFragment.class);
        Bundle args = new Bundle();
        args.putString("device_address", A1);
        args.putString("source", SearchDeviceFragment.class.getName());
        args.putString("puk_code", "1234567890ABCD");
        activity.getFragmentHelper().nextPage(ChangePinFragment.class, args);
        waitForPage(ChangePinFragment.class);
        waitFor(() -> activity.findViewById(R.id.tvConnectionError).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.btn_TRY_AGAIN), ((TextView) activity.findViewById(R.id.tvTryAgain)).getText().toString());
        assertEquals("135790", gate.getPin());
        // The gate is put back in range before try again, so the same page finishes without being
        // reopened.
        gates.setInRange(gate, true);
        click(R.id.tvTryAgain);
        waitFor(() -> activity.getString(R.string.btn_NEXT).equals(((TextView) activity.findViewById(R.id.tvTryAgain)).getText().toString()));
        // The new PIN must differ from the old one and equal the stored bytes read back as UTF-8.
        assertNotEquals("135790", gate.getPin());
        assertEquals(gate.getPin(), new String(prefs.getPinCodeArray(A1), "UTF-8"));
    }

    /** A guest key's first use looks for its gate first; a pulse gate shows no open state; an absent gate offers closing until it fails. */
    @Test
    public void unlockFirstUseSearchesPulseGateAndAbsentGate() throws Exception {
        // The garage gate has a delay of 32768 and the yard gate 0. The yard gate is then put out
        // of range.
        GateStandIn garage = gate(A1, "Garage", 2, "1234567890ABCD", "135790", 32768), gone = gate(A2, "Yard", 2, "1111122222ABCD", "246802", 0);
        Gates gates = Gates.install(garage, gone);
        gates.setInRange(gone, false);
        PreferenceHelper prefs = walkthroughSeen();
        // The garage key is stored with access type 0 and the yard key with 2, and the garage
        // key's subtitle must read unlimited.
        key(prefs, A1, "Garage", 0, "135790");
        key(prefs, A2, "Yard", 2, "246802");
        start();
        waitForPage(KeychainFragment.class);
        assertEquals(activity.getString(R.string.label_Unlimited_key), OpenGateJobTest.subtitle(activity, 0));

        OpenGateJobTest.slide(activity, 0);
        // The first use of the access-type-0 key shows a progress dialog while its gate is looked
        // for. The dialog must close once the gate is open, and the key then stops being a first
        // use.
        ProgressDialog searching = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Initializing new device", shadowOf(searching).getMessage().toString());
        waitFor(garage::isOpen);
        assertFalse(searching.isShowing());
        assertFalse(prefs.isFirstUse(A1));
        // After 1500 ms the pulse gate has closed again and the subtitle still reads unlimited, so
        // no open state was shown.
        idle(1500);
        assertFalse(garage.isOpen());
        assertEquals(activity.getString(R.string.label_Unlimited_key), OpenGateJobTest.subtitle(activity, 0));

        // while the phone tries to reach it the close icon is offered, and it goes when that fails
        OpenGateJobTest.slide(activity, 1);
        // Half a second in, the close icon is fully visible. It must fade to alpha 0 once reaching
        // the absent gate fails.
        idle(500);
        View close = OpenGateJobTest.row(activity, 1).findViewById(R.id.ivClose);
        assertEquals(1f, close.getAlpha(), 0f);
        waitFor(() -> close.getAlpha() == 0f);
    }

    /** Dropping a batch takes its queued commands and stops at the first command of the next batch. */
    @Test
    public void removeBatchKeepsTheNextBatch() {
        BleManager.BleSocket socket = app.getGateManager().getBleSocket(A1);
        // Two init commands are queued ahead of one open command.
        socket.getCommands().add(BleCommand.createSleepCommand(A1, GateManager.BATCH_INIT, 100));
        socket.getCommands().add(BleCommand.createSleepCommand(A1, GateManager.BATCH_INIT, 100));
        socket.getCommands().add(BleCommand.createDisconnectCommand(A1, GateManager.BATCH_OPEN));
        // Removing the init batch leaves only the open command, which is then also the last one.
        socket.removeBatch(GateManager.BATCH_INIT);
        assertEquals(1, socket.getCommandSize());
        assertTrue(socket.getLastCommand().isBatchType(GateManager.BATCH_OPEN));
    }

    /**
     * Model 3 gates get firmware 1.2 and the others 2.5. The serial is the address without colons
     * plus eight zeros.
     */
    private static GateStandIn gate(String address, String name, int model, String puk, String pin, int delay) {
        return new GateStandIn(address, name, model, model == 3 ? "1.2" : "2.5", address.replace(":", "") + "00000000", puk, pin, 3, false, delay, false);
    }

    /** A stored key: the wizard's save, or a received one with access type 0. */
    private void key(PreferenceHelper prefs, String address, String name, int accessType, String pin) throws Exception {
        // The model code is stored as 2 for every key, whatever the gate's model. The serial in
        // the database is SN followed by the key's name.
        prefs.saveDevice(address, name, 9, 0f);
        prefs.setAccessType(address, accessType);
        prefs.setModelCode(address, 2);
        prefs.setPinCodeAscii(address, pin);
        new DatabaseHelper(app).addDevice(address, "SN" + name);
    }
}
