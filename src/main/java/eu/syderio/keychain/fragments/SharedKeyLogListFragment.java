/*
 * Lists the access log for every shared key of one device, newest entry first, read from the local
 * database through a CursorLoader. onActivityCreated shows a loading placeholder with an empty
 * adapter, starts loader 0 and asks the main activity to download logs for the inherited
 * deviceAddress. When that download reports back through onGetLogs, the loader is forced to query
 * again. onLoadFinished hands each result cursor to the adapter and switches between the list and
 * the empty-state group, while onLoaderReset detaches the cursor. The refresh menu item repeats
 * the download request.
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

public class SharedKeyLogListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {


    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private LogCursorAdapter adapter;
    private ViewGroup vgEmpty;
    private TextView tvEmpty;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.shared_key_log_list, container, false);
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

        // refreshScreen runs before the loader starts, so the list stays hidden and the loading
        // text shows until onLoadFinished decides which of the two views to reveal.
        refreshScreen();
        // initLoader reuses loader 0 if the LoaderManager already holds one, so after a
        // configuration change the previous result can be delivered again instead of querying
        // anew.
        getLoaderManager().initLoader(0, new Bundle(), this);

        // The download runs separately and reports its completion in onGetLogs, which reloads the
        // cursor so freshly stored entries appear.
        getMainActivity().downloadLogs(deviceAddress);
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
                // Refresh only requests a new download; the list itself updates later, when
                // onGetLogs forces the reload.
                getMainActivity().downloadLogs(deviceAddress);
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Both cases open a contact page for the same device, passing its address under
        // device_address; a navigation error is printed and the click is otherwise ignored.
        switch (v.getId()) {
            case R.id.tvEnterEmail:

                try {
                    Bundle args = new Bundle();
                    args.putString("device_address", deviceAddress);

                    getMainActivity().getFragmentHelper().nextPage(ContactManualFragment.class, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                break;

            case R.id.tvChooseContact:


                try {
                    Bundle args = new Bundle();
                    args.putString("device_address", deviceAddress);

                    getMainActivity().getFragmentHelper().nextPage(ContactsFragment.class, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    /**
     * Attaches a new adapter with no cursor and shows the empty-state group carrying the loading
     * label; the list stays hidden until a non-empty cursor arrives.
     */
    private void refreshScreen() {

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

        // initLoader alone would hand back the existing loader without rerunning its query, so
        // forceLoad is what makes loadInBackground read the newly downloaded rows; calling
        // initLoader first guarantees loader 0 exists before getLoader(0) is dereferenced.
        getLoaderManager().initLoader(0, new Bundle(), this);
        getLoaderManager().getLoader(0).forceLoad();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        L.log(getClass(), "onCreateLoader");

        // The CursorLoader gets no content URI; overriding loadInBackground replaces the
        // content-provider query with a raw SQL query through DatabaseHelper.
        return new CursorLoader(getActivity(), null, null, null, null, null) {

            @Override
            public Cursor loadInBackground() {

                DatabaseHelper helper = new DatabaseHelper(getActivity());

                // The LEFT OUTER JOIN keeps log rows whose shared key has no matching user,
                // leaving the user columns null; only keys of this device are matched, and rows
                // come newest first by _time.
                String sql = "SELECT  distinct _logs.*,_users.* FROM _shared_keys INNER JOIN _logs ON _shared_keys._id=_logs._shared_key_id LEFT OUTER JOIN _users ON _shared_keys._user_id=_users._id WHERE _shared_keys._id=_logs._shared_key_id AND _shared_keys._key_id=? ORDER BY _logs._time DESC;";
                // The single placeholder takes the device address converted to a number by
                // BleManager, bound as its decimal string.
                String[] selectionArgs = new String[]{String.valueOf(BleManager.getDeviceAddressLong(deviceAddress))};

                Cursor cursor = helper.getCursor(sql, selectionArgs);

                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        L.log(getClass(), "onLoadFinished");

        try {

            // moveToFirst returns false for a cursor with no rows, which selects the empty-log
            // message; a null cursor takes the same branch.
            if (cursor != null && cursor.moveToFirst()) {
                Assets.setVisibility(View.VISIBLE, recyclerView);
                Assets.setVisibility(View.GONE, vgEmpty);

            } else {
                tvEmpty.setText(R.string.label_Log_is_empty);
                Assets.setVisibility(View.GONE, recyclerView);
                Assets.setVisibility(View.VISIBLE, vgEmpty);
            }

            // The cursor is handed over in both branches, so an empty result also replaces the
            // previous rows in the adapter.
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
            // Dropping the cursor here keeps the adapter from reading one the loader is releasing.
            adapter.changeCursor(null);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
