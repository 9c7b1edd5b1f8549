/*
 * Lists the users saved in the local database in a RecyclerView, sorted by name, for sharing the
 * current device's key. Tapping a user sends their id, name, email and thumbnail to the key-share
 * setup page. Two text options lead instead to manual email entry or the contacts picker, each
 * given the device address and this class's name as source. Back always returns to the previous
 * page with the device address.
 */
package eu.syderio.keychain.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;
import eu.syderio.keychain.adapters.UserCursorAdapter;
import eu.syderio.keychain.controls.RecyclerItemClickListener;
import eu.syderio.keychain.helpers.DatabaseHelper;

public class InviteFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView tvEnterEmail;
    private TextView tvChooseContact;
    private RecyclerView recyclerView;
    private UserCursorAdapter adapter;
    private LinearLayoutManager layoutManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invite, container, false);
        tvEnterEmail = (TextView) Assets.findViewById(view, R.id.tvEnterEmail);
        tvChooseContact = (TextView) Assets.findViewById(view, R.id.tvChooseContact);
        recyclerView = (RecyclerView) Assets.findViewById(view, R.id.recyclerView);

        // Only the two text options use onClick; list rows are handled by onItemClick through the
        // touch listener.
        Assets.setOnClickListener(this, tvEnterEmail, tvChooseContact);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        // The cursor is handed to the adapter, and onItemClick reads rows from it by position.
        Cursor cursor = databaseHelper.getCursor("SELECT * FROM _users ORDER BY _name ASC;", null);

        adapter = new UserCursorAdapter(getActivity(), cursor, deviceAddress);

        recyclerView.setAdapter(adapter);

        // Row taps are detected by this touch listener and passed to onItemClick with the adapter
        // position.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvEnterEmail:
                try {
                    Bundle args = new Bundle();
                    args.putString("device_address", deviceAddress);
                    args.putString("source", InviteFragment.class.getName());
                    getMainActivity().getFragmentHelper().nextPage(ContactManualFragment.class, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvChooseContact:
                try {
                    Bundle args = new Bundle();
                    args.putString("device_address", deviceAddress);
                    args.putString("source", InviteFragment.class.getName());
                    getMainActivity().getFragmentHelper().nextPage(ContactsFragment.class, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = adapter.getCursor();
        // moveToFirst fails on an empty cursor. After that, move(position) lands on row index
        // position, so the data read below belongs to the tapped row.
        if (cursor.moveToFirst() && cursor.move(position)) {
            final long userId = cursor.getLong(cursor.getColumnIndex("_id"));
            final String name = cursor.getString(cursor.getColumnIndex("_name"));
            final String email = cursor.getString(cursor.getColumnIndex("_email"));
            final String thumbnail = cursor.getString(cursor.getColumnIndex("_thumbnail"));

            try {
                Bundle args = new Bundle();
                args.putString("device_address", deviceAddress);
                args.putLong("user_id", userId);
                args.putString("contact_name", name);
                args.putString("contact_email", email);
                args.putString("contact_thumbnail", thumbnail);
                // Navigation errors are printed and the tap is otherwise ignored.
                getMainActivity().getFragmentHelper().nextPage(KeyShareSetupFragment.class, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always returns true, so the back press is consumed here whether or not navigation succeeds.
     */
    @Override
    public boolean onBackPressed() {
        try {
            Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);
            // Passes the device address back so the previous page can restore its device context.
            getMainActivity().getFragmentHelper().backPage(args, true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
