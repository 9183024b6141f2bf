/*
 * Shows the list that CursorLoaderBirthdaysNamedays builds from the contacts. Loading goes through
 * LoaderManager, and each cursor is handed to a CursorAdapter that draws header, contact and
 * no-contact rows from one layout. Without contacts access the empty view explains why, and a
 * dialog leads to the system permission request; a grant starts the loader, and a refusal changes
 * the empty text. The static flag, checked in onResume, restarts the loader after the settings
 * change.
 */
package sk.obdelio.app.kalendarpl.contactslist.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.db.CursorLoaderBirthdaysNamedays;
import sk.obdelio.app.kalendarpl.utils.AppUtils;

/**
 * MainActivity's contacts view: today's birthdays (pro only) and the contacts whose name day is
 * today, as CursorLoaderBirthdaysNamedays lists them. Without contacts access it asks for it and
 * lists nothing.
 */
public class ContactsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set by SettingsActivity when the nicknames or diacritics setting changes; the list is loaded
     * again on return and the flag cleared.
     */
    public static boolean contactListSelectionCriteriaChanged = false;

    /**
     * The same id is used for initLoader and restartLoader, so a restart replaces the fragment's
     * single loader.
     */
    private static final int QUERY_ID = 1;
    /**
     * Matched in onRequestPermissionsResult to ignore other requests.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 301;

    private ContactsAdapter mAdapter;
    private TextView mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts without a cursor; the loader supplies one.
        mAdapter = new ContactsAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyView = view.findViewById(android.R.id.empty);
        // ListFragment shows the android.R.id.empty view while the adapter has no rows, which is
        // where the access and loading texts appear.
        setListAdapter(mAdapter);
        if (AppUtils.isContactsAccessGranted(getActivity())) {
            // After a configuration change initLoader reconnects to the existing loader instead of
            // querying again.
            LoaderManager.getInstance(this).initLoader(QUERY_ID, null, this);
        } else {
            mEmptyView.setText(R.string.accessToContactsNeeded);
            // asked once per view, not again after a configuration change
            if (savedInstanceState == null) {
                askForContactsAccess();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contactListSelectionCriteriaChanged) {
            // The flag is cleared even without contacts access; no list is loaded then anyway.
            contactListSelectionCriteriaChanged = false;
            if (AppUtils.isContactsAccessGranted(getActivity())) {
                LoaderManager.getInstance(this).restartLoader(QUERY_ID, null, this);
            }
        }
    }

    private void askForContactsAccess() {
        // Not cancelable, so OK is the only way out, and it always leads to the system request.
        // The fragment's requestPermissions delivers the answer to this fragment.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.accessToContactsExplanationTitle)
                .setMessage(R.string.accessToContactsExplanationText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                PERMISSIONS_REQUEST_READ_CONTACTS);
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST_READ_CONTACTS) {
            return;
        }
        // An empty result, as for an interrupted request, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The loading text replaces the access message until the first rows arrive.
            mEmptyView.setText(R.string.loading_contacts);
            LoaderManager.getInstance(this).initLoader(QUERY_ID, null, this);
        } else {
            mEmptyView.setText(R.string.accessToContactsNotGranted);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and the arguments are not used; the loader needs only the context.
        return new CursorLoaderBirthdaysNamedays(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor; the loader manages its cursors.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The reference is dropped so the adapter does not read a cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }

    /**
     * One row layout for every ITEM_TYPE: the row shows the part its type needs and hides the rest.
     */
    private static class ContactsAdapter extends CursorAdapter {

        ContactsAdapter(Context context) {
            // No cursor and no flags: the adapter does not watch for content changes itself, and
            // new data arrives only through onLoadFinished.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are recycled between item types, so bindView must set the visibility of every
            // part on every bind.
            View view = LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.birthdayHeader = view.findViewById(R.id.list_header1);
            holder.namedayHeader = view.findViewById(R.id.list_header2);
            holder.noContact = view.findViewById(R.id.no_contact);
            holder.contact = view.findViewById(R.id.linearLayout);
            holder.badge = view.findViewById(R.id.imageView);
            holder.name = view.findViewById(android.R.id.text1);
            holder.age = view.findViewById(R.id.age);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // The constants are used directly as column indexes, so the loader's cursor must keep
            // its columns in that order.
            int itemType = cursor.getInt(CursorLoaderBirthdaysNamedays.ITEM_TYPE);
            holder.birthdayHeader.setVisibility(itemType == CursorLoaderBirthdaysNamedays.ITEM_TYPE_BIRTHDAY_HEADER ? View.VISIBLE : View.GONE);
            holder.namedayHeader.setVisibility(itemType == CursorLoaderBirthdaysNamedays.ITEM_TYPE_NAMEDAY_HEADER ? View.VISIBLE : View.GONE);
            holder.noContact.setVisibility(itemType == CursorLoaderBirthdaysNamedays.ITEM_TYPE_NO_CONTACT_FOUND ? View.VISIBLE : View.GONE);
            boolean isContact = itemType == CursorLoaderBirthdaysNamedays.ITEM_TYPE_BIRTHDAY_CONTACT
                    || itemType == CursorLoaderBirthdaysNamedays.ITEM_TYPE_NAMEDAY_CONTACT;
            holder.contact.setVisibility(isContact ? View.VISIBLE : View.GONE);

            if (itemType == CursorLoaderBirthdaysNamedays.ITEM_TYPE_NAMEDAY_HEADER) {
                // The header row's NAMEDAY_LIST column supplies the names for the header text.
                holder.namedayHeader.setText(context.getString(R.string.meniny_dnes,
                        cursor.getString(CursorLoaderBirthdaysNamedays.NAMEDAY_LIST)));
            }
            if (isContact) {
                holder.name.setText(cursor.getString(CursorLoaderBirthdaysNamedays.DISPLAY_NAME));
                String age = cursor.getString(CursorLoaderBirthdaysNamedays.BIRTHDAY_AGE);
                holder.age.setText(age);
                // A null or empty age hides the age view, so a recycled row does not keep a
                // previous age.
                holder.age.setVisibility(age == null || age.isEmpty() ? View.GONE : View.VISIBLE);
                // a tap on the badge opens the contact
                holder.badge.assignContactUri(Contacts.getLookupUri(
                        cursor.getLong(CursorLoaderBirthdaysNamedays.CONTACT_ID),
                        cursor.getString(CursorLoaderBirthdaysNamedays.LOOKUP_KEY)));
                // Without a photo the badge is reset to the default, so a recycled row does not
                // show another contact's picture.
                String photo = cursor.getString(CursorLoaderBirthdaysNamedays.PHOTO_DATA);
                if (photo == null || photo.isEmpty()) {
                    holder.badge.setImageToDefault();
                } else {
                    holder.badge.setImageURI(Uri.parse(photo));
                }
            }
        }
    }

    /**
     * Caches the row's views in the view tag so bindView does not search for them on every bind.
     */
    private static class ViewHolder {
        TextView birthdayHeader;
        TextView namedayHeader;
        TextView noContact;
        View contact;
        QuickContactBadge badge;
        TextView name;
        TextView age;
    }
}
