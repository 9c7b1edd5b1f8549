/*
 * Shows one keychain row per stored device address, each with a slide-to-unlock control and a
 * more-options icon. On bind, the slider takes the connection state that GateManager reports for
 * that address and the shared unlock listener, and both the slider and the icon carry the address
 * as their tag. Tapping the icon builds a popup menu from the preferences stored for that address.
 * Each handled menu choice then becomes either a GateManager disconnect or a broadcast whose
 * bundle carries the address under "device_address". GateManager and the locale come from the App
 * singleton at construction, so App must be ready before this adapter is created.
 */
package eu.syderio.keychain.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.keychain.App;
import eu.syderio.keychain.R;
import eu.syderio.keychain.controls.SlideToUnlock;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.text.DateFormat;
import java.util.List;

public class KeychainAdapter extends RecyclerView.Adapter<KeychainAdapter.ViewHolder> {

    /**
     * Context
     */
    private final Context context;

    /**
     * Dateformat
     */
    private final DateFormat dateFormat;

    /**
     * Devices
     */
    private final List<String> objects;

    /**
     * Gatemanager
     */
    private final GateManager gateManager;

    /**
     * Unlock event listener
     */
    private final SlideToUnlock.OnUnlockListener listener;

    /**
     * Create a new adapter.
     *
     * @param context  The current context.
     * @param listener Listener that will receive the events.
     * @param objects  Array that contains the data.
     */
    public KeychainAdapter(Context context, SlideToUnlock.OnUnlockListener listener, List<String> objects) {
        this.context = context;
        this.objects = objects;
        this.listener = listener;

        // The adapter reads GateManager and the locale from the App singleton, so that singleton
        // must be set up before any adapter is created.
        App app = App.getInstance();
        gateManager = app.getGateManager();
        // Uses the medium date and time style in the app's own locale rather than the device
        // default.
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, app.getLocale());
    }

    /**
     * Returns the device address at that position; an out-of-range index fails as the list's get
     * does.
     */
    public String getItem(int position) {
        return objects.get(position);
    }

    public Context getContext() {
        return context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.keychain_listitem, parent, false);

        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String deviceAddress = objects.get(position);
        // State is read fresh on every bind, so notifying the adapter is how a connection change
        // reaches the slider.
        int state = gateManager.getConnectionStateForView(deviceAddress);

        // Every row shares one unlock listener, and this address tag is what ties a slider to its
        // device.
        holder.slidetounlock.setTag(deviceAddress);

        holder.slidetounlock.setState(state);
        holder.slidetounlock.setOnUnlockListener(listener);
        holder.ivMore.setTag(deviceAddress);
        // A single click listener serves all rows and reads the address from the clicked icon's
        // tag.
        holder.ivMore.setOnClickListener(onClickListener);
    }


    /**
     * Finds the slider and the more icon once per created view through Assets.findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView ivMore;
        final SlideToUnlock slidetounlock;


        public ViewHolder(View root) {
            super(root);

            this.slidetounlock = (SlideToUnlock) Assets.findViewById(root, R.id.slidetounlock);
            this.ivMore = (ImageView) Assets.findViewById(root, R.id.ivMore);
        }
    }


    /**
     * The popup is rebuilt on every tap, so its entries follow the preferences stored at that
     * moment.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A view without an address tag opens no menu.
            if (view == null || view.getTag() == null) {
                return;
            }

            final String deviceAddress = view.getTag().toString();
            final PreferenceHelper helper = new PreferenceHelper(context);
            final int accessType = helper.getAccessType(deviceAddress);
            // The popup is anchored to the tapped icon, centred, and styled by the popupMenuStyle
            // attribute and the app's popup overlay style.
            final PopupMenu popup = new PopupMenu(context, view, Gravity.CENTER, R.attr.popupMenuStyle, R.style.AppTheme_PopupOverlay);

            gateManager.getConnectionStateForView(deviceAddress);

            // A key for which isExpired is true but isExpiredNow is false gets only the delete
            // menu. Every other case builds the menu from the mode code, the access type and the
            // settings entry.
            if (helper.isExpired(deviceAddress) && !helper.isExpiredNow(deviceAddress)) {
                popup.getMenuInflater().inflate(R.menu.menu_delete_key, popup.getMenu());
            } else {
                String deviceModeCode = helper.getDeviceModeCode(deviceAddress);

                // An "open_close" mode code, compared ignoring case, gives the toggle menu, and
                // any other code gives the open menu. The stored mode code must not be null at
                // this point.
                if (deviceModeCode.equalsIgnoreCase("open_close")) {
                    popup.getMenuInflater().inflate(R.menu.menu_toggle, popup.getMenu());
                } else {
                    popup.getMenuInflater().inflate(R.menu.menu_open, popup.getMenu());
                }

                // Only administrator and owner keys get the share entry.
                switch (accessType) {
                    case Assets.ACCESS_TYPE_ADMINISTRATOR:
                    case Assets.ACCESS_TYPE_OWNER:
                        popup.getMenuInflater().inflate(R.menu.menu_share, popup.getMenu());
                        break;
                }

                // Settings is added last, after any share entry, so it always ends the built menu.
                popup.getMenuInflater().inflate(R.menu.menu_settings, popup.getMenu());
            }

            // The bundle is built once per tap and shared by whichever broadcast the chosen item
            // sends.
            final Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Force disconnect acts directly through GateManager. Each other handled item
                    // sends a broadcast named for its action, carrying the address bundle, and
                    // leaves the work to whatever receives it.
                    switch (item.getItemId()) {
                        case R.id.action_force_disconnect:
                            gateManager.disconnect(deviceAddress);
                            return true;

                        case R.id.action_open:
                            Assets.sendBroadcast(context, "com.iblue.keychain.action_press_popup_open", args);
                            return true;
                        case R.id.action_local_open:
                            Assets.sendBroadcast(context, "com.iblue.keychain.action_press_popup_local_open", args);
                            return true;

                        case R.id.action_share:
                            Assets.sendBroadcast(context, "com.iblue.keychain.action_press_popup_share", args);

                            return true;
                        case R.id.action_settings:
                            Assets.sendBroadcast(context, "com.iblue.keychain.action_press_popup_settings", args);

                            return true;

                        case R.id.action_delete_key:
                            Assets.sendBroadcast(context, "com.iblue.keychain.action_press_popup_delete", args);

                            return true;
                    }
                    // An id not listed above returns false, so the click is not reported as
                    // handled.
                    return false;
                }
            });

            popup.show();
        }
    };

    @Override
    public int getItemCount() {
        // One row per stored address.
        return objects.size();
    }
}
