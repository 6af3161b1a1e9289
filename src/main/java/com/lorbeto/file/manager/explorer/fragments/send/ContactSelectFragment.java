/*
 * Shows phone contacts as selectable SendItems in a one-column list, read through a CursorLoader
 * over ContactsContract phone rows sorted by display name. onViewCreated starts loader 1 and shows
 * the spinner, and onResume restarts it so the rows are queried again on each return.
 * onLoadFinished clears the contacts list the adapter was built over, refills it with one CONTACT
 * item per row, then hides the spinner and notifies the adapter. Because each row is a phone
 * number, a contact with two numbers yields two items.
 */
package com.lorbeto.file.manager.explorer.fragments.send;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.adapters.send.ContactSelectAdapter;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.github.ybq.android.spinkit.SpinKitView;

import java.util.ArrayList;

public class ContactSelectFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    // Android logging tag for this class
    String TAG = "FilterFragment";

    private SearchView mSearchView;
    SpinKitView spinKitView ;
    RecyclerView mContactsList;
    SupportMenuItem searchItem;
    View view ;

    private static final int CONTACT_ID_INDEX = 0;
    private static final int LOOKUP_KEY_INDEX = 1;
    /**
     * When non-empty, onCreateLoader wraps it in % wildcards for a LIKE match on display name.
     * When empty, no filter is applied.
     */
    String mSearchString = "";
    String[] mSelectionArgs = {""};
    /**
     * Static, so a change made by onCreateLoader in one instance is seen by every instance.
     */
    @SuppressLint("InlinedApi")
    private static String SELECTION =
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";

    ContactSelectAdapter mCursorAdapter ;

    private ArrayList<SendItem > contacts;
    // A UI Fragment must inflate its View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the fragment layout
        view = inflater.inflate(R.layout.fragment_common_recycler, container, false);
        mContactsList = (RecyclerView) view.findViewById(R.id.recycler);
        mContactsList.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mContactsList.setItemAnimator(new DefaultItemAnimator());
        // This list is handed to the adapter and refilled in place by onLoadFinished. It must stay
        // the same object for notifyDataSetChanged to show the rows.
        contacts = new ArrayList<>();
        mCursorAdapter = new ContactSelectAdapter(contacts ,getActivity());
        mContactsList.setAdapter(mCursorAdapter);
        spinKitView = (SpinKitView) view.findViewById(R.id.spin_kit);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppConfig.log(TAG, " loader init done");
        // Initializes the loader
        getLoaderManager().initLoader(1, null, this);
        // The spinner is hidden again only in onLoadFinished, for loader 1 with a non-null cursor.
        spinKitView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Example: a search of "an" sets the argument to "%an%", matching names that contain "an".
     * With an empty search, both selection and arguments become null, so every phone row comes
     * back.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        if( !mSearchString.equals("") ) {
            mSelectionArgs[0] = "%" + mSearchString + "%";
            AppConfig.log("create loader search string " + mSearchString);
        }else{
            mSelectionArgs = null ;
            SELECTION = null ;
        }
        // Starts the query
        return new CursorLoader(
                getActivity(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                },
                SELECTION,
                mSelectionArgs,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        );
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results from other loader ids and null cursors are ignored, which leaves the list and
        // the spinner unchanged.
        if( loader.getId() == 1 && data!=null ){

            if( !data.isClosed() ) {

                AppConfig.log(TAG, " cursor count " + data.getCount());

                // Each (re)load delivers the full contact list
                contacts.clear();

                data.moveToFirst();
                int title_coloum_index = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int number_coloum_index = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                AppConfig.log(TAG, " cursor before loop " + data.getCount());

                // getCount is read on each pass, and rows are reached by absolute position.
                for (int i = 0; i < data.getCount(); i++) {

                    data.moveToPosition(i);

                    String name = data.getString(title_coloum_index);
                    String number = data.getString(number_coloum_index);

                    // An exception while building one item is logged and skips only that row.
                    try {
                        SendItem avItem = new SendItem();
                        // Rows without a display name fall back to the number for both name
                        // fields.
                        if (name != null) {
                            avItem.setContactName(name);
                            avItem.setName(name);
                        } else {
                            avItem.setContactName(number);
                            avItem.setName(number);
                        }
                        avItem.setContactNumber(number);
                        avItem.setType(AppConfig.FileType.CONTACT);

                        contacts.add(avItem);
                    } catch (Exception e) {
                        AppConfig.log(TAG, " Loader exception " + e);
                    }
                }
            }else{
                AppConfig.log(TAG, " cursor was closed ");
            }

            AppConfig.log(TAG, " exceptionList size " + contacts.size()) ;
            spinKitView.setVisibility(View.GONE);
            // The adapter holds contacts itself, so a change notification is enough to show
            // the new rows.
            mCursorAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onViewCreated's initLoader and on every later resume. Each run discards the
        // previous query, and onLoadFinished rebuilds contacts from the fresh cursor.
        getLoaderManager().restartLoader(1, null, this);

    }
}
