package eu.syderio.keychain.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import eu.syderio.gate.GateManager;
import eu.syderio.keychain.App;
import eu.syderio.keychain.R;
import eu.syderio.keychain.controls.SlideToUnlock;

import java.util.List;

/**
 * ArrayAdapter over device addresses. The base class fills slider_title with each address's
 * toString.
 */
public class KeysAdapter extends ArrayAdapter<String> {

    private final GateManager gateManager;

    private final SlideToUnlock.OnUnlockListener listener;

    /**
     * Create a new keys adapter.
     *
     * @param context  The current context.
     * @param listener Listener that will receive the events.
     * @param objects  Array that contains the data.
     */
    public KeysAdapter(Context context, SlideToUnlock.OnUnlockListener listener, List<String> objects) {
        super(context, R.layout.keychain_listitem, R.id.slider_title, objects);
        this.listener = listener;
        gateManager = App.getInstance().getGateManager();
    }


    /**
     * Method called to show every view.
     *
     * @param position    The view position.
     * @param convertView The convert view.
     * @param parent      The view parent.
     * @return The created view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String deviceAddress = getItem(position);
        // The base class inflates or reuses the row and sets its title. The slider is then set on
        // every call so a reused row gets the current state.
        View view = super.getView(position, convertView, parent);
        int state = gateManager.getConnectionStateForView(deviceAddress);
        // keychain_listitem must contain a slidetounlock view; otherwise the calls below fail.
        SlideToUnlock slidetounlock = (SlideToUnlock) view.findViewById(R.id.slidetounlock);
        slidetounlock.setTag(deviceAddress);
        slidetounlock.setState(state);
        slidetounlock.setOnUnlockListener(listener);
        return view;
    }


}
