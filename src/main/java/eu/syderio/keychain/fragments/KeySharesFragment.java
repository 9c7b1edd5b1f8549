/*
 * Shows the users a key is shared with and lets the owner revoke some of them. setState switches
 * among an empty placeholder, a plain list backed by UserWithRenewAdapter, and a selectable list
 * backed by UserAccessAdapter and multiSelector, then refreshes the options menu to match.
 * Revoking works by keeping the users not ticked: their ids go to QrScanFragment as
 * renew_user_ids, and when that array is found in onViewStateRestored each of those users gets
 * their key exported again, with onKeyExported closing the progress dialog and reloading the list.
 * deviceAddress, inherited from BaseFragment, scopes the database, preference and navigation
 * calls.
 */
package eu.syderio.keychain.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.Toast;

import com.bignerdranch.android.multiselector.MultiSelector;

import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.R;
import eu.syderio.keychain.adapters.UserAccessAdapter;
import eu.syderio.keychain.adapters.UserWithRenewAdapter;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.models.SharedKeyData;
import eu.syderio.keychain.models.UserWithAccess;

import java.util.ArrayList;
import java.util.List;

public class KeySharesFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Screen modes set by setState; the current one also decides which options menu
     * onCreateOptionsMenu inflates.
     */
    private static final int STATE_EMPTY        = 0;
    private static final int STATE_LIST         = 1;
    private static final int STATE_MULTISELECT_LIST        = 2;
    private TextView tvKeySharesTitle;
    private LinearLayoutManager layoutManager;

    private int state;
    private ProgressDialog progressDialog;
    /**
     * Holds which rows are ticked, by position in userAccessAdapter's list with item id 0, the id
     * every isSelected and setSelected call here uses.
     */
    private MultiSelector multiSelector         = new MultiSelector();
    /**
     * adapter backs STATE_LIST with every user of the device, while userAccessAdapter backs
     * STATE_MULTISELECT_LIST with only users that still have access, so the same user can sit at
     * different positions in the two.
     */
    private UserWithRenewAdapter adapter;
    private UserAccessAdapter userAccessAdapter;
    private ViewGroup vgEmpty;
    private RecyclerView recyclerView;
    private TextView tvViewLog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These views are used by setState, which first runs from onActivityCreated, so they must
        // be bound here before that.
        View view = inflater.inflate(R.layout.key_shares, container, false);
        tvViewLog           = Assets.findViewById(view, R.id.tvViewLog);
        tvKeySharesTitle    = Assets.findViewById(view, R.id.tvKeySharesTitle);
        recyclerView        = Assets.findViewById(view, R.id.recyclerView);
        vgEmpty             = Assets.findViewById(view, R.id.vgEmpty);

        PreferenceHelper helper = new PreferenceHelper(getActivity());
        try {
            // The name lookup gets "This key" as its fallback argument; if anything throws, the
            // title keeps its layout text.
            tvKeySharesTitle.setText(getString(R.string.label_X_shared_with_you, helper.getName(deviceAddress, "This key")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Assets.setOnClickListener(this, tvViewLog);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // A positive revoked_user_id opens the screen straight in selection mode with that user
        // ticked; 0, the default given here, gives the plain list.
        long revokedUserId = Assets.getLong(getArguments(), "revoked_user_id", 0);

        if(revokedUserId > 0) {
            setState(STATE_MULTISELECT_LIST);
            // setState may have fallen back to the plain list when there was nobody to select
            if(state != STATE_MULTISELECT_LIST)
                return;
            // The user is found by id, e.g. revoked_user_id 42 sitting third among users with
            // access gives pos 2.
            List<UserWithAccess> userList = userAccessAdapter.getUserList();
            int pos = -1;
            for(int i = 0; i < userList.size(); i++) {
                if(userList.get(i).getId() == revokedUserId) {
                    pos = i;
                    break;
                }
            }
            L.logw(getClass(), "pos: %d", pos);

            // pos indexes userAccessAdapter's filtered list. At -1 nothing is preselected, but the advice
            // dialog is still shown.
            if(pos >= 0)
                multiSelector.setSelected(pos, 0, true);
            // The advice dialog has no action of its own; OK only closes it.
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.message_advice_to_revoke_desc)
                    .setPositiveButton(R.string.btn_OK, null)
                    .show();
        } else
            setState(STATE_LIST);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // renew_user_ids is the key revokeAccesses(List) puts into QrScanFragment's arguments; it
        // is looked up in the arguments and saved state, and null skips the loop.
        long[] userIds = Assets.getLongArray(getArguments(), savedInstanceState, "renew_user_ids", null);
        for(int i = 0; userIds != null && i < userIds.length; i++) {
            long userId= userIds[i];

            // Each pass closes the previous progress dialog before opening a new one, so
            // progressDialog only tracks the latest; onKeyExported closes it.
            Assets.dismissDialog(progressDialog);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.message_Sharing_keys));
            progressDialog.show();

            DatabaseHelper helper = new DatabaseHelper(getActivity());
            PreferenceHelper prefHelper = new PreferenceHelper(getActivity());
            // The device's PIN hash goes with the user id to read that user's share settings, and
            // the helper is closed right after the read.
            String pinHash = prefHelper.getPinHash(deviceAddress);
            SharedKeyData sharedKeyData = helper.getSharedKeyData(deviceAddress, userId, pinHash);
            helper.close();
            try {
                // The key is exported again with the user's stored single-use flag and expiration
                // date; any exception is printed and the loop goes on with the next user.
                getMainActivity().exportKey(deviceAddress,
                        Assets.ACCESS_TYPE_USER,
                        sharedKeyData.isSingleUse(),
                        sharedKeyData.getExpirationDate(),
                        sharedKeyData.getUser());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The hint bubble that STATE_EMPTY shows is hidden whenever the fragment stops.
        getMainActivity().hideBubble();
    }

    @Override
    protected void onKeyExported(String deviceAddress) {
        super.onKeyExported(deviceAddress);
        // Closes the dialog opened in onViewStateRestored and reloads the list from the database,
        // so the renewed shares appear.
        Assets.dismissDialog(progressDialog);
        setState(STATE_LIST);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvViewLog:
                try {
                    Bundle args = new Bundle();
                    args.putString("device_address", deviceAddress);
                    // Opens the share log for the same device.
                    getMainActivity().getFragmentHelper().nextPage(SharedKeyLogListFragment.class, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // STATE_EMPTY inflates no menu, so neither edit nor revoke is offered when nobody shares
        // the key.
        if(state == STATE_LIST) {
            inflater.inflate(R.menu.menu_edit_access, menu);
        } else if(state == STATE_MULTISELECT_LIST) {
            inflater.inflate(R.menu.menu_revoke_access, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the edit and revoke items are consumed here; any other item goes to the base class.
        boolean r = true;
        switch (item.getItemId()) {
            case R.id.action_edit_access:
                setState(STATE_MULTISELECT_LIST);
                break;
            case R.id.action_revoke_access:
                revokeAccesses();
                break;
            default: r = super.onOptionsItemSelected(item);
        }

        return r;
    }

    private void revokeAccesses() {
        final List<UserWithAccess> userList = new ArrayList<>();
        boolean selected = false;

        // users left unselected are collected so their keys can be renewed
        for(int i = userAccessAdapter.getUserList().size() - 1; i >= 0; i--)
        if(!multiSelector.isSelected(i, 0)) {
                UserWithAccess user = userAccessAdapter.getUserList().get(i);
                L.logw(getClass(), "selected user: %s", user.getEmail());
                userList.add(user);
            } else
                selected = true;


        // With nothing ticked, selection mode is left and a toast shown instead of the
        // confirmation dialog.
        if(!selected) {
            setState(STATE_LIST);
            Toast.makeText(getActivity(), R.string.toast_No_one_selected, Toast.LENGTH_SHORT).show();
        } else {
            // userList is final so the listener can reach it; confirming returns to the plain list
            // before navigating away.
            new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                    .setMessage(R.string.message_revoke_access_grouply)
                    .setPositiveButton(R.string.btn_Revoke_access, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setState(STATE_LIST);
                            revokeAccesses(userList);
                        }
                    })
                    .setNegativeButton(R.string.btn_Cancel, null)
                    .show();
        }
    }

    private void revokeAccesses(List<UserWithAccess> userList) {
        if(userList.size() <= 0) {

        }

        // Only ids travel onward, as a long array in the bundle; source holds this class's name.
        long[] userIds = new long[userList.size()];

        for(int i = 0; i < userList.size(); i++)
            userIds[i] = userList.get(i).getId();

        try {
            Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);
            args.putString("source", KeySharesFragment.class.getName());
            args.putLongArray("renew_user_ids", userIds);
            // The re-sharing of these users runs later, in onViewStateRestored, once
            // renew_user_ids is read back.
            getMainActivity().getFragmentHelper().nextPage(QrScanFragment.class, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onFabPressed() {
        super.onFabPressed();
        try {
            Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);
            // The FAB is visible in the empty and list states, and opens InviteFragment for this
            // device.
            getMainActivity().getFragmentHelper().nextPage(InviteFragment.class, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(state == STATE_LIST) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the mode, rebuilds the adapter from the database for the two list modes, sets view,
     * FAB and bubble visibility, then invalidates the menu. An empty user list turns STATE_LIST
     * into STATE_EMPTY, and no user with access turns selection mode into STATE_LIST; in both
     * cases setState calls itself and returns, so the inner call sets state and refreshes the
     * menu.
     */
    void setState(int state) {
        this.state = state;

        switch (state) {
            case STATE_EMPTY:
               Assets.setVisibility(View.VISIBLE, vgEmpty);
               Assets.setVisibility(View.GONE, tvKeySharesTitle, recyclerView, tvViewLog);
               getMainActivity().setFabVisibility(true, true);
                getMainActivity().setBubble(R.string.content_key_shares_bubble);
                getMainActivity().showBubble();
                break;
            case STATE_LIST:
                PreferenceHelper prefHelper = new PreferenceHelper(getActivity());
                DatabaseHelper dbHelper = new DatabaseHelper(getActivity());

                try {
                    List<UserWithAccess> list = dbHelper.getUsers(deviceAddress, prefHelper.getPinHash(deviceAddress));
                    dbHelper.close();
                    if(Assets.isEmpty(list)) {
                        setState(STATE_EMPTY);
                        return;
                    }
                    adapter = new UserWithRenewAdapter(getMainActivity(), list, deviceAddress);
                    recyclerView.setAdapter(adapter);
                } catch (Exception e) {
                    // A failed read still falls through to show the list views, with whatever
                    // adapter was set before.
                    e.printStackTrace();
                    dbHelper.close();
                }

                Assets.setVisibility(View.VISIBLE, tvKeySharesTitle, recyclerView, tvViewLog);
                Assets.setVisibility(View.GONE, vgEmpty);
                // The FAB shows here and in STATE_EMPTY but is hidden in selection mode.
                getMainActivity().setFabVisibility(true, true);
                getMainActivity().hideBubble();
                break;

            case STATE_MULTISELECT_LIST:
                // A fresh MultiSelector drops any earlier selection. userAccessAdapter and revokeAccesses()
                // must use this same instance, or the selected positions won't match.
                multiSelector = new MultiSelector();
                prefHelper = new PreferenceHelper(getActivity());
                dbHelper = new DatabaseHelper(getActivity());
                // The selector is put into selection mode before the adapter receives it.
                multiSelector.setSelectable(true);

                // Only users whose hasAccess() is true are offered for selection. If none qualify,
                // the plain list is shown instead.
                List<UserWithAccess> orig  = dbHelper.getUsers(deviceAddress, prefHelper.getPinHash(deviceAddress));
                List<UserWithAccess> list = new ArrayList<UserWithAccess>();
                for(UserWithAccess user: orig) {
                    if (user.hasAccess())
                        list.add(user);
                }
                dbHelper.close();

                if (list.size() <= 0) {
                    Toast.makeText(getActivity(), R.string.toast_revoked_access_all_users, Toast.LENGTH_SHORT).show();
                    setState(STATE_LIST);
                    return;
                }
                userAccessAdapter = new UserAccessAdapter(getActivity(), list, multiSelector);
                recyclerView.setAdapter(userAccessAdapter);
                Assets.setVisibility(View.VISIBLE, tvKeySharesTitle, recyclerView, tvViewLog);
                Assets.setVisibility(View.GONE, vgEmpty);
                getMainActivity().hideBubble();
                getMainActivity().setFabVisibility(false, true);
                break;

        }


        // Makes onCreateOptionsMenu run again so the menu matches the new state.
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed: in selection mode it returns to the plain list, otherwise it
        // replaces this page with KeychainFragment for the same device.
        if(state == STATE_MULTISELECT_LIST)
            setState(STATE_LIST);
        else {
            try {
                Bundle args = new Bundle();
                args.putString("device_address", deviceAddress);
                getMainActivity().getFragmentHelper().changePage(KeychainFragment.class, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
