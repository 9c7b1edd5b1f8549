/*
 * Binds rows of a contacts cursor to list items that show a contact's display name, its email
 * addresses and a scaled-down photo thumbnail. The adapter starts with no cursor, so rows appear
 * only once a cursor is supplied through the CursorAdapter API. For each row, bindView runs a
 * second query against the email data table, keyed by the row's contact id. If the row has a
 * thumbnail URI, bindView then decodes the image in two passes, with a sample size that
 * getSampleSize picks against a target edge read from a dimension resource. newView keeps the
 * item's child views in a ViewHolder tag that bindView reads back.
 */
package eu.syderio.keychain.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.syderio.keychain.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Contacts2Adapter extends CursorAdapter {

    private final Context context;
    private LayoutInflater mInflater;

    /**
     * Target edge in pixels for thumbnails, passed as both the minimum width and the minimum
     * height; the dimension value is truncated to an int.
     */
    private final int minLength;

    public Contacts2Adapter(Context context) {
        // A null cursor and zero flags mean the list starts empty, with no auto-requery and no
        // content observer registered.
        super(context, null, 0);
        this.context = context;

        mInflater = LayoutInflater.from(context);
        minLength = (int) context.getResources().getDimension(R.dimen.contact_size);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false so the parent's layout params apply while the list itself adds the
        // view.
        View view = mInflater.inflate(R.layout.contact_list_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
        holder.name = (TextView) view.findViewById(R.id.tvContactName);
        holder.emails = (TextView) view.findViewById(R.id.tvContactEmails);
        // The holder is stored as the view tag so bindView can reach the child views of a recycled
        // view without looking them up again.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Column indices are looked up by name on every bind, so the cursor's projection must
        // include _ID, DISPLAY_NAME and PHOTO_THUMBNAIL_URI.
        long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String photoData = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

        //load emails
        List<String> emailList = new ArrayList<>();
        try {
            ContentResolver cr = context.getContentResolver();
            // Selects every email row whose CONTACT_ID equals this contact's id, with the id
            // passed as a bound selection argument; the null projection returns all columns.
            Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);
            while (emails.moveToNext()) {
                String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                // Null addresses are skipped so the joined text has no empty entries.
                if (email != null) {
                    emailList.add(email);
                }
            }
            emails.close();
        } catch (Exception ex) {
            // A failure here is only logged, and any emails collected before it still show.
            ex.printStackTrace();
        }

        // Two addresses a@x and b@y become "a@x, b@y"; an empty list gives an empty string.
        String emails = TextUtils.join(", ", emailList);

        holder.name.setText(name);
        holder.emails.setText(emails);

        // Every branch below sets the image view, either to a bitmap or to null, so a recycled
        // view never keeps the previous contact's photo.
        if (!TextUtils.isEmpty(photoData)) {
            //load thumbnail
            try {
                Bitmap thumbnailBitmap = loadContactPhotoThumbnail(context, photoData, minLength, minLength);
                if (thumbnailBitmap != null) {
                    holder.ivThumbnail.setImageBitmap(thumbnailBitmap);
                } else {
                    holder.ivThumbnail.setImageDrawable(null);
                }
            } catch (IOException ie) {
                ie.printStackTrace();
                holder.ivThumbnail.setImageDrawable(null);
            }
        } else {
            holder.ivThumbnail.setImageDrawable(null);
        }
    }

    /**
     * Opens the URI twice through the content resolver. The first pass fills only outWidth and
     * outHeight. The second pass decodes pixels at the sample size chosen from those bounds, and
     * its result is returned as is.
     */
    private Bitmap loadContactPhotoThumbnail(Context context, String photoData, int reqMinWidth, int reqMinHeight) throws IOException {

        Uri imageUri = Uri.parse(photoData);

        // Gets a content resolver instance
        ContentResolver cr = context.getContentResolver();

        // Gets options resources to determine the image size
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Decodes image dimensions
        options.inJustDecodeBounds = true;
        InputStream is = cr.openInputStream(imageUri);
        // Don't read the actual image. Only check the dimensions
        BitmapFactory.decodeStream(is, null, options);
        is.close();

        // This has to run between the two passes because it reads the out dimensions that the
        // first pass filled in.
        options.inSampleSize = getSampleSize(options, reqMinWidth, reqMinHeight);

        // Begins the fetch
        options.inJustDecodeBounds = false;
        is = cr.openInputStream(imageUri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        is.close();

        return bitmap;
    }

    /**
     * Holds the three child views of one list item, filled once in newView.
     */
    private class ViewHolder {
        TextView name;
        TextView emails;
        ImageView ivThumbnail;

    }


    /**
     * Example: a 400 by 300 image with a 96 pixel target gives heightRatio floor(300/96) = 3 and
     * widthRatio floor(400/96) = 4, so the result is 3. An image no larger than the target on
     * either edge keeps 1. When only one edge exceeds its target, the other ratio is 0 and the max
     * with 1 keeps the result at 1.
     */
    public int getSampleSize(BitmapFactory.Options options, int reqMinWidth, int reqMinHeight) {
        // Raw height and width of image
        final float height = options.outHeight;
        final float width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqMinHeight || width > reqMinWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = (int) Math.floor(height / reqMinHeight);
            final int widthRatio = (int) Math.floor(width / reqMinWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = Math.max(Math.min(heightRatio, widthRatio), 1);
        }

        return inSampleSize;
    }

}
