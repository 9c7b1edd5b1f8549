/*
 * Binds a cursor of users into the contact list item layout, showing name, email and a rounded
 * contact photo loaded at contact_size. The constructor looks up the device's hex PIN through
 * PreferenceHelper, hashes it with Assets.MD5 and stores the result in pinHash. onBindViewHolder
 * works on the cursor's current row and fills the views. It uses the ImageView tag to avoid
 * reloading a photo that a recycled holder already shows.
 */
package eu.syderio.keychain.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class UserCursorAdapter extends CursorRecyclerViewAdapter<UserCursorAdapter.ViewHolder> {

    private final int minLength;
    private final Context context;
    /**
     * Starts as the empty string and is set back to it when hashing throws.
     */
    private String pinHash = "";

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvContactName;
        TextView tvContactEmails;
        ImageView ivThumbnail;
        private final View root;

        public ViewHolder(View root, TextView name, TextView emails, ImageView ivThumbnail) {
            super(root);
            this.root = root;

            tvContactName = name;
            tvContactEmails = emails;
            this.ivThumbnail = ivThumbnail;
        }
    }

    public UserCursorAdapter(Context context, Cursor cursor, String deviceAddress) {
        super(context, cursor);
        this.context = context;
        // Photo edge in pixels from contact_size, truncated to int (48.75 becomes 48).
        minLength = (int) context.getResources().getDimension(R.dimen.contact_size);
        PreferenceHelper prefHelper = new PreferenceHelper(context);

        try {
            // The PIN hex is upper-cased before hashing, so "a1b2" and "A1B2" give the same hash.
            pinHash = Assets.MD5(prefHelper.getPinCodeHex(deviceAddress).toUpperCase());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            pinHash = "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            pinHash = "";
        }

    }

    @Override
    public UserCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
        TextView name = (TextView) view.findViewById(R.id.tvContactName);
        TextView emails = (TextView) view.findViewById(R.id.tvContactEmails);

        UserCursorAdapter.ViewHolder holder = new UserCursorAdapter.ViewHolder(view, name, emails, ivThumbnail);
        return holder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // Columns are looked up by name, so the cursor must expose _id, _name, _email and
        // _thumbnail.
        long userId = cursor.getLong(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("_name"));
        String email = cursor.getString(cursor.getColumnIndex("_email"));
        String thumbnail = cursor.getString(cursor.getColumnIndex("_thumbnail"));

        holder.tvContactName.setText(name);
        holder.tvContactEmails.setText(email);

        if(!TextUtils.isEmpty(thumbnail)) {
            // load thumbnail if we don't already have it loaded
            if(!thumbnail.equals(holder.ivThumbnail.getTag())) {
                try {
                    Bitmap thumbnailBitmap = Assets.loadContactPhotoThumbnail(context, thumbnail, minLength, minLength);
                    if(thumbnailBitmap != null) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), thumbnailBitmap);
                        // The radius is half the larger side (an 80x60 bitmap gets 40), which
                        // makes square photos circular.
                        drawable.setCornerRadius(Math.max(thumbnailBitmap.getWidth()/2, thumbnailBitmap.getHeight()/2));
                        drawable.setAntiAlias(true);
                        holder.ivThumbnail.setImageDrawable(drawable);
                        holder.ivThumbnail.setTag(thumbnail);
                    } else {
                        // A missing bitmap and an IOException both set the placeholder with tag
                        // "default", so the next bind with the same string tries loading again.
                        holder.ivThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
                        holder.ivThumbnail.setTag("default");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    holder.ivThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
                    holder.ivThumbnail.setTag("default");
                }
            }
        } else {
            // Without a thumbnail, the placeholder is set only if the tag shows it is not already
            // there.
            if(!"default".equals(holder.ivThumbnail.getTag())) {
                // set the default thumbnail
                holder.ivThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
                holder.ivThumbnail.setTag("default");
            }
        }
    }
}
