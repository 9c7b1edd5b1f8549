/*
 * Lists two gates through the search, then takes ownership and opens WizardFragment with
 * ownAndOpenWizard. The first wizard shows the gate's own name and keeps the icon and colour from
 * pickIcon3AndHalfColour across an activity recreation. On save it renames the gate and stores the
 * name, icon, colour, access type, model, serial and a database entry, before MeManualFragment
 * asks for a name and e-mail. The second wizard, saved unchanged, keeps its gate's name, stores
 * icon 9 and colour 0, and returns straight to KeychainFragment.
 */
package eu.syderio.keychain;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;

import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.MeManualFragment;
import eu.syderio.keychain.fragments.SearchDeviceFragment;
import eu.syderio.keychain.fragments.WizardFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: the new key named, given an icon and colour and saved, then my name and e-mail. */
public class WizardJobTest extends AppRun {

    @Test
    public void savesTheNamedKeyOnGateAndPhoneThenAsksMyEmail() throws Exception {
        GateStandIn gate = new GateStandIn("00:07:80:2D:FD:A1", "Garage", 2, "2.5", "00112233445566778899", null, null, 3, false, 32768, false);
        GateStandIn shed = new GateStandIn("00:07:80:2D:FD:A2", "Shed", 2, "2.5", "00112233445566778800", null, null, 3, false, 32768, false);
        Gates.install(gate, shed);
        PreferenceHelper prefs = walkthroughSeen();
        start();
        waitForPage(KeychainFragment.class);
        // the search reads both gates' names
        click(R.id.fab);
        waitForPage(SearchDeviceFragment.class);
        // The search must list both gates (three children) before ownership is taken, so their
        // names have been read.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildCount() == 3);
        // Ownership and the wizard are set up by direct calls instead of the PUK and PIN pages.
        ownAndOpenWizard(prefs, gate, "00112233445566778899");
        assertEquals("Garage", ((EditText) activity.findViewById(R.id.etName)).getText().toString());

        pickIcon3AndHalfColour();
        // the chosen icon and colour outlive a recreation of the page
        controller.recreate();
        // The old activity is gone after recreate, so the field is reassigned from the controller
        // before any view lookup.
        activity = controller.get();
        waitForPage(WizardFragment.class);
        ((EditText) activity.findViewById(R.id.etName)).setText("Front gate");
        // Save is a toolbar action; performIdentifierAction returns true when it is handled.
        assertTrue(activity.getToolbar().getMenu().performIdentifierAction(R.id.action_save, 0));
        waitForPage(MeManualFragment.class);
        // The rename reaches the gate asynchronously, so the test waits for it before checking the
        // Bluetooth name and the stored values.
        waitFor(() -> "Front gate".equals(gate.getName()));
        assertEquals("Front gate", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(gate.getAddress()).getName());
        assertEquals("Front gate", prefs.getName(gate.getAddress(), null));
        assertEquals(3, prefs.getIconId(gate.getAddress()));
        assertEquals(0.5f, prefs.getColorPercentage(gate.getAddress()), 0.001f);
        assertEquals(2, prefs.getAccessType(gate.getAddress()));
        // The model matches the model_number_code 2 passed in the wizard's arguments.
        assertEquals(2, prefs.getModelCode(gate.getAddress()));
        assertEquals("00112233445566778899", prefs.getSerialNumber(gate.getAddress()));
        assertTrue(new DatabaseHelper(app).hasDevice(gate.getAddress()));

        ((EditText) activity.findViewById(R.id.etFullName)).setText("Ann Example");
        click(R.id.tvSave);
        // An empty e-mail keeps the page open and stores neither field, so the typed full name is
        // not saved yet.
        assertEquals("E-mail address can't be empty", ((TextInputLayout) activity.findViewById(R.id.tilEmailAddress)).getError().toString());
        assertTrue(prefs.getMyFullName() == null || prefs.getMyFullName().isEmpty());
        ((EditText) activity.findViewById(R.id.etEmailAddress)).setText("ann@example.com");
        click(R.id.tvSave);
        waitForPage(KeychainFragment.class);
        assertEquals("Ann Example", prefs.getMyFullName());
        assertEquals("ann@example.com", prefs.getMyEmailAddress());
        // Only the first gate has a saved key so far, so the list holds one item.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // the next new key's wizard offers its own gate's name and the default icon and colour
        ownAndOpenWizard(prefs, shed, "00112233445566778800");
        assertEquals("Shed", ((EditText) activity.findViewById(R.id.etName)).getText().toString());
        assertTrue(activity.getToolbar().getMenu().performIdentifierAction(R.id.action_save, 0));
        // Name and e-mail are already stored, and save goes straight to KeychainFragment without
        // MeManualFragment.
        waitForPage(KeychainFragment.class);
        assertEquals("Shed", prefs.getName(shed.getAddress(), null));
        assertEquals(9, prefs.getIconId(shed.getAddress()));
        assertEquals(0f, prefs.getColorPercentage(shed.getAddress()), 0.001f);
    }

    /** As the change PIN page leaves it: ownership just taken, the link still up, the wizard next. */
    private void ownAndOpenWizard(PreferenceHelper prefs, GateStandIn gate, String serialNumber) throws Exception {
        activity.changePin(gate.getAddress(), "2468013579ABCD");
        // A non-empty stored PIN hex is taken as the sign that changePin has finished.
        waitFor(() -> !prefs.getPinCodeHex(gate.getAddress()).isEmpty());
        // Carries the address, model code 2, the serial and the search page as source; model and
        // serial are what the wizard later stores.
        Bundle args = new Bundle();
        args.putString("device_address", gate.getAddress());
        args.putInt("model_number_code", 2);
        args.putString("serial_number", serialNumber);
        args.putString("source", SearchDeviceFragment.class.getName());
        activity.getFragmentHelper().nextPage(WizardFragment.class, args);
        waitForPage(WizardFragment.class);
    }
}
