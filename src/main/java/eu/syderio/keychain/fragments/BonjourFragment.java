/*
 * onStart registers for gateway_found local broadcasts and then starts discovery. Each new hub's
 * bundle is appended to gateways and its row inserted, and a NearbyDevicesTask fetches the hub's
 * nearby report off the main thread, stores it in that same bundle and refreshes the row. A row
 * tap starts a LocalOpenTask, whose outcome is shown as a toast. Every task started is kept in
 * tasks so onDestroy can cancel it, and the receiver is registered only between onStart and
 * onStop.
 */
package eu.syderio.keychain.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.R;
import eu.syderio.keychain.controls.RecyclerItemClickListener;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Local open through an IoT hub on the same network: searches the hubs (App.discoverGateways),
 * lists each one with the devices it reports nearby, and a tap on a hub asks for the key at
 * deviceAddress to be opened with its stored PIN.
 */
public class BonjourFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private RecyclerView recyclerView;
    private ViewGroup vgEmpty;
    private TextView tvEmpty;
    private GatewayAdapter adapter;
    // One bundle per hub, with the extras of its gateway_found broadcast plus "nearby", the
    // hub's answer (null until it arrives).
    private final List<Bundle> gateways = new ArrayList<>();
    private final List<AsyncTask> tasks = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The shared_key_log_list layout supplies the list plus an empty-state group with its
        // text.
        View view = inflater.inflate(R.layout.shared_key_log_list, container, false);
        recyclerView = Assets.findViewById(view, R.id.recyclerView);
        vgEmpty = Assets.findViewById(view, R.id.vgEmpty);
        tvEmpty = Assets.findViewById(view, R.id.tvEmpty);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new GatewayAdapter();
        recyclerView.setAdapter(adapter);
        // Taps on rows come back to this fragment's onItemClick.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), this));
        // Until the first hub arrives, the empty state reads as a search in progress.
        tvEmpty.setText(R.string.label_Searching_devices);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(gatewayReceiver, new IntentFilter("com.iblue.keychain.action_gateway_found"));
        // gateways is not cleared on stop, so after a restart the hubs found earlier are shown
        // again straight away.
        showList();
        getApp().discoverGateways();
    }

    @Override
    public void onStop() {
        // Hubs reported while the fragment is stopped are not listed.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(gatewayReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Each task ever started is cancelled, finished ones included, where cancel has no effect.
        for (AsyncTask task : tasks) Assets.cancelTask(task);
        super.onDestroy();
    }

    private void showList() {
        // Exactly one of the list and the empty group is visible at a time.
        Assets.setVisibility(gateways.isEmpty() ? View.GONE : View.VISIBLE, recyclerView);
        Assets.setVisibility(gateways.isEmpty() ? View.VISIBLE : View.GONE, vgEmpty);
    }

    /**
     * Discovery reports every hub again on each change, so a hub already listed (same address and
     * port) is not added twice.
     */
    private final BroadcastReceiver gatewayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ip = intent.getStringExtra("ip");
            // A missing port reads as 0.
            int port = intent.getIntExtra("port", 0);
            for (Bundle gateway : gateways) {
                // String.valueOf turns a null ip into "null", so the comparison cannot throw.
                if (String.valueOf(ip).equals(gateway.getString("ip")) && port == gateway.getInt("port")) return;
            }
            // The extras bundle itself is kept; NearbyDevicesTask later writes "nearby" into it.
            Bundle gateway = intent.getExtras();
            gateways.add(gateway);
            // Only the new last row is inserted, so the rows already shown stay as they are.
            adapter.notifyItemInserted(gateways.size() - 1);
            showList();
            // execute uses AsyncTask's default serial executor, so the fetches for several hubs
            // run one after another.
            tasks.add(new NearbyDevicesTask(gateway).execute());
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the PIN stored for deviceAddress as hex and opens that device on a background
        // thread.
        String pin = new PreferenceHelper(getActivity()).getPinCodeHex(deviceAddress);
        tasks.add(new LocalOpenTask().execute(deviceAddress, pin));
    }

    private class NearbyDevicesTask extends AsyncTask<Void, Void, String> {
        private final Bundle gateway;

        NearbyDevicesTask(Bundle gateway) {
            this.gateway = gateway;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return Assets.getNearbyDevices(gateway.getString("ip"), gateway.getInt("port"));
            } catch (IOException e) {
                e.printStackTrace();
                // On failure, null is stored as "nearby", so the row keeps showing the loading
                // text.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String nearby) {
            L.log(BonjourFragment.class, "nearby %s: %s", gateway.getString("deviceID"), nearby);
            gateway.putString("nearby", nearby);
            // indexOf finds the row holding this very bundle, and only that row is rebound.
            adapter.notifyItemChanged(gateways.indexOf(gateway));
        }
    }

    private class LocalOpenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // params[0] is the device address and params[1] the PIN, as passed in onItemClick.
                return Assets.requestLocalOpen(params[0], params[1]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // requestLocalOpen gives null for any failure, an error status of the hub included.
            L.log(BonjourFragment.class, "local open: %s", response);
            if (response != null) {
                Toast.makeText(getActivity(), R.string.label_Opened, Toast.LENGTH_SHORT).show();
            } else {
                // The failure toast names the device through PreferenceHelper.getName, with the
                // address given as both arguments.
                Toast.makeText(getActivity(), getString(R.string.toast_Cant_connect_to_X,
                        new PreferenceHelper(getActivity()).getName(deviceAddress, deviceAddress)), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rows in the contact_list_item layout: the hub's id and address, then what it reports nearby.
     */
    private class GatewayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the row, and its views
            // are looked up on each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_list_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Bundle gateway = gateways.get(position);
            // The title reads "deviceID (ip:port)": deviceID "A", ip "h" and port 80 give "A
            // (h:80)".
            String nearby = gateway.getString("nearby");
            ((TextView) holder.itemView.findViewById(R.id.tvContactName)).setText(String.format("%s (%s:%d)",
                    gateway.getString("deviceID"), gateway.getString("ip"), gateway.getInt("port")));
            TextView tvNearby = (TextView) holder.itemView.findViewById(R.id.tvContactEmails);
            // A null report means the fetch is still running or has failed, and the row shows the
            // loading label.
            if (nearby != null) tvNearby.setText(nearby);
            else tvNearby.setText(R.string.label_loading);
        }

        @Override
        public int getItemCount() {
            // The count follows gateways directly, so every change to that list needs a matching
            // notify call.
            return gateways.size();
        }
    }
}
