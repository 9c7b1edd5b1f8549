/*
 * Lists the log entries for one guest on one device, newest first, loaded from the local database
 * by a CursorLoader. The guest's user_id comes from the arguments or saved state and, with the
 * inherited deviceAddress, fills the two placeholders of the query. onActivityCreated shows a
 * loading placeholder, restarts loader 0 and requests a log download. The download's completion in
 * onGetLogs forces the query to run again, and onLoadFinished swaps the result into the adapter
 * and shows either the list or the empty message. onDestroyView closes the adapter's cursor when
 * the view goes away.
 */
package eu.syderio.keychain.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import eu.syderio.blelayer.BleManager;
import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.R;
import eu.syderio.keychain.adapters.LogCursorAdapter;
import eu.syderio.keychain.helpers.DatabaseHelper;

public class SharedKeyUserLogListFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Guest whose entries are listed; 0 when no user_id is supplied, in which case the query
     * matches shared keys whose user id is 0.
     */
    private long userId;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private LogCursorAdapter adapter;
    private ViewGroup vgEmpty;
    private TextView tvEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        this.userId = Assets.getLong(getArguments(), savedInstanceState, "user_id", 0);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.shared_key_user_log_list, container, false);
        recyclerView = Assets.findViewById(view, R.id.recyclerView);
        vgEmpty = Assets.findViewById(view, R.id.vgEmpty);
        tvEmpty = Assets.findViewById(view, R.id.tvEmpty);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Starts with an empty adapter and the loading label, so the list stays hidden until
        // onLoadFinished decides what to show.
        refreshScreen();
        // A fresh load: onDestroyView closed the cursor that a kept loader would hand back.
        getLoaderManager().restartLoader(0, new Bundle(), this);

        // Completion comes back through onGetLogs, which reloads the list.
        getMainActivity().downloadLogs(deviceAddress);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("user_id", userId);
    }

    @Override
    public void onDestroyView() {
        try {
            if (adapter != null) {
                // The cursor is closed here before the view is torn down, which is why
                // onActivityCreated restarts rather than reuses the loader; any failure while
                // closing is printed and ignored.
                adapter.getCursor().close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_refresh:
                // Refresh only asks for a new download; the list changes when onGetLogs forces the
                // reload.
                getMainActivity().downloadLogs(deviceAddress);
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    private void refreshScreen() {

        // A new adapter with no cursor replaces any previous one, and the empty-state group shows
        // the loading label meanwhile.
        adapter = new LogCursorAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);
        tvEmpty.setText(R.string.label_loading);
        Assets.setVisibility(View.GONE, recyclerView);
        Assets.setVisibility(View.VISIBLE, vgEmpty);

    }

    @Override
    protected void onGetLogs(String deviceAddress) {
        super.onGetLogs(deviceAddress);
        L.log(getClass(), "onGetLogs");

        // initLoader returns loader 0 or creates it, so getLoader(0) below has a loader to return;
        // forceLoad then reruns the query to pick up freshly downloaded entries.
        getLoaderManager().initLoader(0, new Bundle(), this);
        getLoaderManager().getLoader(0).forceLoad();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        L.log(getClass(), "onCreateLoader");

        return new CursorLoader(getActivity(), null, null, null, null, null) {

            @Override
            public Cursor loadInBackground() {

                DatabaseHelper helper = new DatabaseHelper(getActivity());


                // Both joins are inner, so an entry appears only when its shared key has a
                // matching user row; the key must belong to this device and to this guest.
                String sql = "SELECT  distinct _logs.*,_users.* FROM _shared_keys INNER JOIN _users ON _shared_keys._user_id=_users._id INNER JOIN _logs ON _shared_keys._id=_logs._shared_key_id WHERE _shared_keys._key_id=? AND _shared_keys._user_id=? ORDER BY _logs._time DESC;";
                // The first placeholder is the device address as a number from BleManager, the
                // second the guest id, both bound as decimal strings.
                String[] selectionArgs = new String[]{String.valueOf(BleManager.getDeviceAddressLong(deviceAddress)), String.valueOf(userId)};
                Cursor cursor = helper.getCursor(sql, selectionArgs);

                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        L.log(getClass(), "onLoadFinished");

        try {
            // moveToFirst is false for an empty cursor, so both an empty and a null result show
            // the empty-log message.
            if (cursor != null && cursor.moveToFirst()) {
                Assets.setVisibility(View.VISIBLE, recyclerView);
                Assets.setVisibility(View.GONE, vgEmpty);

            } else {
                tvEmpty.setText(R.string.label_Log_is_empty);
                Assets.setVisibility(View.GONE, recyclerView);
                Assets.setVisibility(View.VISIBLE, vgEmpty);
            }

            // The cursor is swapped in either branch, replacing earlier rows even when the new
            // result is empty.
            adapter.swapCursor(cursor);
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        L.log(getClass(), "onLoaderReset");

        try {
            // Detaches the cursor the loader is releasing, so the adapter no longer reads it.
            adapter.changeCursor(null);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
