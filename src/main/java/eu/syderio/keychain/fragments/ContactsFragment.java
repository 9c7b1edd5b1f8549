/*
 * Lists the device contacts that have at least one email address, lets the user filter them with a
 * search view, and on a tap passes the chosen contact's name, email and thumbnail to
 * KeyShareSetupFragment. When the view state is restored it checks READ_CONTACTS. If the
 * permission is granted, a ContactAsyncTask reads the contacts provider in the background and
 * reports progress; otherwise the denied panel offers a permission request, and a later grant
 * starts the load. The loaded list is kept in contactList, which controls whether the search item
 * is visible and is the input for FilterContactAsyncTask, restarted on each query change. setState
 * chooses which of the loading, empty, denied and list views is shown, and "source" decides
 * whether the next page replaces this one or is pushed on top.
 */
package eu.syderio.keychain.fragments;

import android.Manifest;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.R;
import eu.syderio.keychain.adapters.ContactsAdapter;
import eu.syderio.keychain.controls.RecyclerItemClickListener;
import eu.syderio.keychain.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
    SearchView.OnCloseListener, View.OnFocusChangeListener, SearchView.OnQueryTextListener
{
  
  /**
   * Layout states passed to setState; each value selects which one of the loading, empty, denied
   * or list panels is visible.
   */
  private static final int STATE_LOADING_INDETERMINATE = 0;
  private static final int STATE_LOADING_DETERMINATE = 1;
  private static final int STATE_EMPTY = 3;
  private static final int STATE_EMPTY_SEARCH = 4;
  private static final int STATE_DENIED = 5;
  private static final int STATE_LIST = 6;
  
  /**
   * Records the most recent value given to setState.
   */
  private int state;
  
  /**
   * Class name compared in choose against InviteFragment's name; empty when neither the arguments
   * nor the saved state hold a value.
   */
  private String source;
  
  private View vgEmpty, vgLoading, vgDenied;
  private TextView tvEmptyTitle;
  private TextView tvResetFilter;
  private TextView tvLoadingTitle;
  private TextView tvDeniedTitle;
  private TextView tvAllow;
  private ProgressBar progressBar;
  private RecyclerView recyclerView;
  private ContactsAdapter adapter;
  private MenuItem searchItem;
  private SearchView searchView;
  /**
   * Full result of the last contact load; it stays null until a ContactAsyncTask finishes, and
   * while null the search item is hidden in onCreateOptionsMenu.
   */
  private List<Contact> contactList = null;
  
  /**
   * The running tasks are kept so that a new one can cancel its predecessor and onDestroy can
   * cancel both.
   */
  private ContactAsyncTask getContactTask;
  private FilterContactAsyncTask getFilteredContactTask;
  
  @Nullable
  @Override
  public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState )
  {
    View view = inflater.inflate( R.layout.contacts, container, false );
    
    recyclerView = (RecyclerView) Assets.findViewById( view, R.id.recyclerView );
    vgLoading = Assets.findViewById( view, R.id.vgLoading );
    vgDenied = Assets.findViewById( view, R.id.vgDenied );
    vgEmpty = Assets.findViewById( view, R.id.vgEmpty );
    tvDeniedTitle = (TextView) Assets.findViewById( view, R.id.tvDeniedTitle );
    tvAllow = (TextView) Assets.findViewById( view, R.id.tvAllow );
    tvLoadingTitle = (TextView) Assets.findViewById( view, R.id.tvLoadingTitle );
    tvEmptyTitle = (TextView) Assets.findViewById( view, R.id.tvEmptyTitle );
    tvResetFilter = (TextView) Assets.findViewById( view, R.id.tvResetFilter );
    progressBar = (ProgressBar) Assets.findViewById( view, R.id.progressBar );
    
    // Vertical list; its adapter is set only once contacts are loaded or filtered.
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager( getActivity() );
    recyclerView.setLayoutManager( mLayoutManager );
    recyclerView.setItemAnimator( new DefaultItemAnimator() );
    
    // Both panel links route to onClick, which dispatches by view id.
    Assets.setOnClickListener( this, tvAllow, tvResetFilter );
    
    return view;
  }
  
  @Override
  public void onViewStateRestored( @Nullable Bundle savedInstanceState )
  {
    
    super.onViewStateRestored( savedInstanceState );
    // Reads "source" from the arguments or the saved state, under the same key written in
    // onSaveInstanceState, defaulting to an empty string.
    source = Assets.getString( getArguments(), savedInstanceState, "source", "" );
    // The contact load restarts on every view restore, and any earlier task is cancelled first so
    // two loads never race to set contactList.
    if ( this.checkContactPermission() )
    {
      Assets.cancelTask( getContactTask );
      getContactTask = new ContactAsyncTask();
      getContactTask.execute();
    }
    else setState( STATE_DENIED );
  }
  
  @Override
  public void onActivityCreated( @Nullable Bundle savedInstanceState )
  {
    super.onActivityCreated( savedInstanceState );
    // Taps on list rows come back through onItemClick with the row position.
    recyclerView.addOnItemTouchListener( new RecyclerItemClickListener( getActivity(), this ) );
    
  }
  
  @Override
  public void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState( outState );
    // Keeps the caller across recreation so choose still picks the same navigation mode.
    outState.putString( "source", source );
  }
  
  boolean checkContactPermission()
  {
    int permissionCheck = ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.READ_CONTACTS );
    return ( permissionCheck == PackageManager.PERMISSION_GRANTED );
  }
  
  
  @Override
  public void onStop() {
    super.onStop();
    try {
      /* Hide keyboard when leaving fragment */
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
      imm.hideSoftInputFromWindow( searchView.getWindowToken(), 0 );
      // Also asks the window to keep the keyboard hidden when it regains focus.
      getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN  );
    } catch ( Exception e ) {
      e.printStackTrace();
    }
  }
  @Override
  public void onDestroy()
  {
    // Stops both background tasks before the fragment is destroyed.
    Assets.cancelTask( getContactTask );
    Assets.cancelTask( getFilteredContactTask );
    super.onDestroy();
  }
  
  @Override
  public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
  {
    super.onCreateOptionsMenu( menu, inflater );
    
    inflater.inflate( R.menu.menu_searchview, menu );
    searchItem = menu.findItem( R.id.action_search );
    // The search item appears only once contactList is set; ContactAsyncTask.onPostExecute
    // invalidates the menu so that this method runs again after contacts load.
    searchItem.setVisible( contactList != null );
    
    SearchManager searchManager = (SearchManager) getActivity().getSystemService( Context.SEARCH_SERVICE );
    
    // Reset so that a view from an earlier menu is not reused when the item or its action view is
    // missing.
    searchView = null;
    if ( searchItem != null )
    {
      searchView = (SearchView) searchItem.getActionView();
    }
    // SearchView initializing
    if ( searchView != null )
    {
      searchView.setSearchableInfo( searchManager.getSearchableInfo( getActivity().getComponentName() ) );
      // This fragment receives search click, close, focus and text events, but only close and text
      // changes do any work.
      searchView.setOnSearchClickListener( this );
      searchView.setOnCloseListener( this );
      searchView.setOnQueryTextFocusChangeListener( this );
      searchView.setOnQueryTextListener( this );
    }
  }
  
  /**
   * setState
   * sets new state of layout
   * 
   * @param state
   */
  private void setState( int state )
  {
    this.state = state;
    
    // Each case shows its own panel and hides the others, so afterwards exactly one of vgLoading,
    // vgEmpty, vgDenied and recyclerView is visible.
    switch ( state )
    {
      case STATE_LOADING_INDETERMINATE:
        progressBar.setIndeterminate( true );
        Assets.setVisibility( View.VISIBLE, vgLoading );
        Assets.setVisibility( View.GONE, vgEmpty, vgDenied, recyclerView );
        break;
      case STATE_LOADING_DETERMINATE:
        // Determinate mode restarts at 0, and ContactAsyncTask then advances it from
        // onProgressUpdate.
        progressBar.setIndeterminate( false );
        progressBar.setProgress( 0 );
        Assets.setVisibility( View.VISIBLE, vgLoading );
        Assets.setVisibility( View.GONE, vgEmpty, vgDenied, recyclerView );
        break;
      case STATE_EMPTY:
        tvEmptyTitle.setText( R.string.content_contacts_no_contact_desc );
        Assets.setVisibility( View.VISIBLE, vgEmpty );
        // The reset-filter link is hidden for a plain empty list; it is shown only in
        // STATE_EMPTY_SEARCH, where a filter caused the empty result.
        Assets.setVisibility( View.GONE, recyclerView, vgLoading, vgDenied, tvResetFilter );
        break;
      case STATE_EMPTY_SEARCH:
        tvEmptyTitle.setText( R.string.content_contacts_no_contact_with_condition_desc );
        Assets.setVisibility( View.VISIBLE, vgEmpty, tvResetFilter );
        Assets.setVisibility( View.GONE, recyclerView, vgLoading, vgDenied );
        break;
      case STATE_DENIED:
        Assets.setVisibility( View.VISIBLE, vgDenied );
        Assets.setVisibility( View.GONE, vgEmpty, vgLoading, recyclerView );
        break;
      case STATE_LIST:
        Assets.setVisibility( View.VISIBLE, recyclerView );
        Assets.setVisibility( View.GONE, vgEmpty, vgLoading, vgDenied );
        break;
    }
  }
  
  
  @Override
  public void onClick( View v )
  {
    switch ( v.getId() )
    {
      case R.id.tvAllow:
        // When the platform says a rationale should be shown, an explanatory dialog comes first;
        // otherwise the system permission prompt opens directly.
        if ( ActivityCompat.shouldShowRequestPermissionRationale( this.getActivity(),
            Manifest.permission.READ_CONTACTS ) )
        {
          /* Show permission rationale*/
          new AlertDialog.Builder( getActivity(), R.style.MyAlertDialogStyle )
              .setTitle( R.string.title_Permission_not_granted )
              .setMessage( R.string.content_read_contacts_permission_desc )
              .setNegativeButton( R.string.btn_ENTER_MANUALLY, new DialogInterface.OnClickListener()
              {
                // Only dismisses the dialog, so the denied panel stays as it is.
                public void onClick( DialogInterface dialog, int which )
                {
                }
              } )
              .setPositiveButton( R.string.btn_TRY_AGAIN, new DialogInterface.OnClickListener()
              {
                public void onClick( DialogInterface dialog, int which )
                {
                  /* request permission */
                  ActivityCompat.requestPermissions( ContactsFragment.this.getActivity(),
                      new String[] { Manifest.permission.READ_CONTACTS },
                      Assets.RC_REQUEST_READ_CONTACTS_PERMISSION );
                }
              } )
              .show();
        }
        else
        {
          /* request permission */
          ActivityCompat.requestPermissions( this.getActivity(),
              new String[] { Manifest.permission.READ_CONTACTS },
              Assets.RC_REQUEST_READ_CONTACTS_PERMISSION );
        }
        
        break;
      case R.id.tvResetFilter:
        L.log( getClass(), "tvResetFilter" );
        if ( searchItem != null )
        {
          // Collapsing the action view and iconifying the SearchView clear the query, so search
          // receives an empty query and restores the full list.
          searchItem.collapseActionView();
          MenuItemCompat.collapseActionView( searchItem );
          searchView.setIconified( true );
        }
        break;
    }
  }
  
  @Override
  public void onItemClick( AdapterView<?> parent, View view, int position,
                           long id )
  {
    try
    {
      // Uses the adapter's list rather than the field, so the position matches the rows currently
      // shown, which may be filtered.
      List<Contact> contactList = adapter.getContactList();
      final Contact contact = contactList.get( position );
      
      // With several addresses the user picks one from a dialog, with exactly one that address is
      // used directly, and a contact with none does nothing.
      if ( contact.getEmails().length > 1 )
      {
        new AlertDialog.Builder( getActivity(), R.style.MyAlertDialogStyle )
            .setTitle( R.string.title_Choose_email_address )
            .setItems( contact.getEmails(), new DialogInterface.OnClickListener()
            {
              public void onClick( DialogInterface dialog, int which )
              {
                // which is the index of the tapped dialog row, in the same order as getEmails().
                choose( contact, contact.getEmails()[ which ] );
              }
            } )
            .show();
      }
      else if ( contact.getEmails().length == 1 )
      {
        choose( contact, contact.getEmails()[ 0 ] );
      }
    } catch ( Exception e )
    {
      e.printStackTrace();
    }
  }
  
  private void choose( Contact contact, String s )
  {
    try
    {
      Bundle args = new Bundle();
      args.putString( "device_address", deviceAddress );
      // user_id is always 0 from this screen.
      args.putLong( "user_id", 0 );
      args.putString( "contact_name", contact.getName() );
      args.putString( "contact_email", s );
      args.putString( "contact_thumbnail", contact.getThumbnailPath() );
      
      // When opened from InviteFragment, the setup page replaces this one; for any other source,
      // including an empty one, it is pushed as the next page.
      if ( InviteFragment.class.getName().equals( source ) ) getMainActivity().getFragmentHelper()
          .replacePage( KeyShareSetupFragment.class, args );
      else getMainActivity().getFragmentHelper().nextPage( KeyShareSetupFragment.class, args );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }
  
  @Override
  protected void onReadContactsPermissionAdded( boolean granted )
  {
    super.onReadContactsPermissionAdded( granted );
    
    // A denial leaves the denied panel in place.
    if ( granted )
    {
      Assets.cancelTask( getContactTask );
      getContactTask = new ContactAsyncTask();
      getContactTask.execute();
    }
    
  }
  
  @Override
  public boolean onClose()
  {
    // null is handled like an empty query and restores either the full list or the empty state.
    search( null );
    // Returning false leaves SearchView's default close handling in place.
    return false;
  }
  
  @Override
  public void onFocusChange( View v, boolean hasFocus )
  {
  
  }
  
  @Override
  public boolean onQueryTextSubmit( String query )
  {
    // Returning false leaves submission to SearchView's default handling; filtering already
    // happens as the text changes.
    return false;
  }
  
  @Override
  public boolean onQueryTextChange( String newText )
  {
    search( newText );
    // Returning true marks the change as handled here.
    return true;
  }
  
  private void search( String searchString )
  {
    // TextUtils.isEmpty covers both null and "". A non-empty query starts a new filter task over
    // contactList.
    if ( !TextUtils.isEmpty( searchString ) )
    {
      Assets.cancelTask( getFilteredContactTask );
      getFilteredContactTask = new FilterContactAsyncTask();
      getFilteredContactTask.execute( searchString );
    }
    else if ( contactList != null && contactList.size() > 0 )
    {
      // A filter still running for the cleared query must not replace the full list.
      Assets.cancelTask( getFilteredContactTask );
      // A fresh adapter over the full list replaces whatever filtered adapter was set before.
      adapter = new ContactsAdapter( getActivity(), contactList );
      recyclerView.setAdapter( adapter );
      setState( ContactsFragment.STATE_LIST );
    }
    else
    {
      // Reached when the query is cleared and no contacts are loaded, including before the first
      // load finishes.
      setState( ContactsFragment.STATE_EMPTY );
    }
  }
  
  //
// ASYNCTASKS
//
  private class ContactAsyncTask extends AsyncTask<Void, Double, List<Contact>>
  {
    
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      // Determinate mode, because the cursor gives the total count before the scan begins.
      setState( STATE_LOADING_DETERMINATE );
    }
    
    @Override
    protected List<Contact> doInBackground( Void... params )
    {
      /* Actual contact list */
      ArrayList<Contact> contacts = new ArrayList<>();
      
      try
      {
        ContentResolver cr = getActivity().getContentResolver();
        // Sorted by display name ascending, so the resulting list is alphabetical; email rows are
        // queried below one contact at a time.
        Cursor cur = cr.query( ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC" );
        
        // Resets the bar before the loop starts.
        publishProgress( 0.0d );
        
        int counter = 0;
        // Counts every contact, including those without email, so progress reaches 1.0 once every
        // row is visited even though fewer contacts are kept.
        int size = cur.getCount();
        
        if ( cur.moveToFirst() )
        { /* Go through all contacts */
          do
          {
            String id = cur.getString( cur.getColumnIndex( ContactsContract.Contacts._ID ) );
            
            // One query per contact, selecting its email rows by CONTACT_ID.
            Cursor cur1 = cr.query( ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null );
            
            /* If current contact has email addresses */
            if ( cur1.moveToFirst() )
            {
              String name = cur.getString(
                  cur.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );
              String photoData = cur.getString(
                  cur.getColumnIndex( ContactsContract.Contacts.PHOTO_THUMBNAIL_URI ) );
              List<String> emailList = new ArrayList<>();
              
              /* Go through all email addresses */
              do
              {
                String email = cur1.getString(
                    cur1.getColumnIndex( ContactsContract.CommonDataKinds.Email.DATA ) );
                // Blank values are skipped, so a contact whose addresses are all blank is still
                // added, with an empty list, and tapping it does nothing.
                if ( !TextUtils.isEmpty( email ) )
                {
                  emailList.add( email );
                }
              } while ( cur1.moveToNext() );
              
              /* Build contact */
              Contact contact = new Contact( name, emailList, photoData );
              contacts.add( contact );
            }
            
            cur1.close();
            
            counter++;
            // The cast avoids integer division, which would give 0 until the last row; for
            // example, with 200 contacts, the 50th row publishes 0.25.
            publishProgress( (double) counter / size );
          } while ( cur.moveToNext() );
        }
        
        cur.close();
      }
      catch ( Exception e )
      {
        // Any failure, such as a null cursor, ends the scan, and the contacts collected so far are
        // still returned.
        e.printStackTrace();
      }
      // Published even after a failure, so the bar always ends full.
      publishProgress( 1.0d );
      return contacts;
    }
    
    @Override
    protected void onProgressUpdate( Double... values )
    {
      super.onProgressUpdate( values );
      if ( values != null && values.length > 0 )
      {
        Double percent = values[ 0 ];
        L.log( getClass(), "percent: %.2f", percent );
        // Scales the 0 to 1 fraction to the bar's maximum; for example, 0.25 with a maximum of 100
        // sets 25.
        progressBar.setProgress( (int) ( percent * progressBar.getMax() ) );
      }
    }
    
    @Override
    protected void onPostExecute( List<Contact> contacts )
    {
      super.onPostExecute( contacts );
      // Stored even when empty, so search can fall back to STATE_EMPTY.
      contactList = contacts;
      if ( contacts.size() > 0 )
      {
        adapter = new ContactsAdapter( getActivity(), contacts );
        recyclerView.setAdapter( adapter );
        setState( ContactsFragment.STATE_LIST );
        // Makes onCreateOptionsMenu run again, and it now shows the search item because
        // contactList is non-null.
        ActivityCompat.invalidateOptionsMenu( getActivity() );
      }
      else setState( ContactsFragment.STATE_EMPTY );
    }
  }
  
  private class FilterContactAsyncTask extends AsyncTask<String, Double, List<Contact>>
  {
    
    /**
     * Reference to contactList taken on the UI thread in onPreExecute; a later reassignment of the
     * field does not change the list this task iterates.
     */
    private List<Contact> fullContactList;
    
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      // Indeterminate mode, because the filter publishes no progress.
      setState( STATE_LOADING_INDETERMINATE );
      fullContactList = contactList;
    }
    
    @Override
    protected List<Contact> doInBackground( String... params )
    {
      List<Contact> filteredContacts = null;
      
      if ( params != null && params.length > 0 )
      {
        String searchString = params[ 0 ];
        
        filteredContacts = new ArrayList<>();
        
        for ( Contact contact : fullContactList )
        {
          // Keeps each contact that Contact.contains accepts for the query, preserving the
          // alphabetical order of the full list.
          if ( contact.contains( searchString ) )
          {
            filteredContacts.add( contact );
          }
        }
      }
      return filteredContacts;
    }
    
    
    @Override
    protected void onPostExecute( List<Contact> contacts )
    {
      super.onPostExecute( contacts );
      // When nothing matches, the empty-search panel is shown with its reset link.
      if ( contacts.size() > 0 )
      {
        adapter = new ContactsAdapter( getActivity(), contacts );
        recyclerView.setAdapter( adapter );
        setState( ContactsFragment.STATE_LIST );
      }
      else setState( ContactsFragment.STATE_EMPTY_SEARCH );
    }
  }
  
  
}
