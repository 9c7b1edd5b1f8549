/*
 * Lists users for one device address from a cursor, fading rows whose _valid value is not 1 and
 * showing a renew link on them. The constructor builds two click listeners once, and every bound
 * row reuses them. onBindViewHolder stores the row's user id as the tag of both the row and the
 * renew link. The listeners read that tag back to open SharedKeyUserDetailFragment (row tap) or
 * KeyShareSetupFragment (renew tap) through MainActivity's fragment helper, passing the device
 * address and the user id. Because the listeners keep no per-row state, a row must be bound before
 * its taps carry the right id.
 */
package eu.syderio.keychain.adapters;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import eu.syderio.keychain.MainActivity;
import eu.syderio.keychain.R;
import eu.syderio.keychain.fragments.KeyShareSetupFragment;
import eu.syderio.keychain.fragments.SharedKeyUserDetailFragment;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class UserWithPinCursorAdapter extends CursorRecyclerViewAdapter<UserWithPinCursorAdapter.ViewHolder> {

    private final int minLength;
    /**
     * Typed as MainActivity rather than Context because the listeners need getFragmentHelper to
     * navigate.
     */
    private final MainActivity context;
    private String pinHash = "";
    /**
     * Kept as a final field so the anonymous listeners can send it with every navigation.
     */
    private final String deviceAddress;
    private final View.OnClickListener keyShareSetupListener;
    private final View.OnClickListener sharedKeyUserDetailListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final TextView tvContactName;
        final TextView tvContactEmails;
        final ImageView ivThumbnail;
        /**
         * Looked up in the holder constructor, so the inflated layout must contain tvRenewAccess.
         */
        final TextView tvRenewAccess;

        public ViewHolder(View root, TextView name, TextView emails, ImageView ivThumbnail) {
            super(root);
            this.root = root;

            tvContactName = name;
            tvContactEmails = emails;
            this.ivThumbnail = ivThumbnail;
            this.tvRenewAccess = (TextView) Assets.findViewById(root, R.id.tvRenewAccess);
        }
    }

    public UserWithPinCursorAdapter(MainActivity contextP, Cursor cursor, String deviceAddressP) {
        super(contextP, cursor);
        this.context = contextP;
        // Photo edge in pixels from contact_size, truncated to int and used for both thumbnail
        // dimensions.
        minLength = (int) context.getResources().getDimension(R.dimen.contact_size);
        deviceAddress = deviceAddressP;
        PreferenceHelper prefHelper = new PreferenceHelper(context);

        try {
            // The PIN hex is upper-cased before hashing; either checked exception is printed and
            // leaves the hash as the empty string.
            pinHash = Assets.MD5(prefHelper.getPinCodeHex(deviceAddress).toUpperCase());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            pinHash = "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            pinHash = "";
        }


        // opens the key share setup for the tapped user
        this.keyShareSetupListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The tag was set from a long in onBindViewHolder and so is a Long. A null tag
                    // fails when unboxed for putLong, and the catch below prints it.
                    Long userId = (Long) v.getTag();
                    Bundle args = new Bundle();
                    // Both listeners send the same two argument keys, device_address and user_id,
                    // and differ only in the fragment they open.
                    args.putString("device_address", deviceAddress);
                    args.putLong("user_id", userId);
                    context.getFragmentHelper().nextPage(KeyShareSetupFragment.class, args);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

        };

        // opens the shared key details for the tapped user
        this.sharedKeyUserDetailListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Long userId = (Long) v.getTag();

                    Bundle args = new Bundle();
                    args.putString("device_address", deviceAddress);
                    args.putLong("user_id", userId);
                    context.getFragmentHelper().nextPage(SharedKeyUserDetailFragment.class, args);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public UserWithPinCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                  int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_access_list_item, parent, false);
        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
        TextView name = (TextView) view.findViewById(R.id.tvContactName);
        TextView emails = (TextView) view.findViewById(R.id.tvContactEmails);

        UserWithPinCursorAdapter.ViewHolder holder = new UserWithPinCursorAdapter.ViewHolder(view, name, emails, ivThumbnail);
        return holder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // Columns are looked up by name, so the cursor must expose _id, _name, _email, _thumbnail
        // and _valid.
        long userId = cursor.getLong(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("_name"));
        String email = cursor.getString(cursor.getColumnIndex("_email"));
        String thumbnail = cursor.getString(cursor.getColumnIndex("_thumbnail"));
        int valid = cursor.getInt(cursor.getColumnIndex("_valid"));

        // The tags are rewritten on every bind, so a recycled holder passes the id of its current
        // row, not of the row it showed before.
        holder.root.setTag(userId);
        holder.tvRenewAccess.setTag(userId);
        holder.tvContactName.setText(name);
        holder.tvContactEmails.setText(email);

        if(!TextUtils.isEmpty(thumbnail)) {
            // load thumbnail if we don't already have it loaded
            if(!thumbnail.equals(holder.ivThumbnail.getTag())) {
                try {
                    Bitmap thumbnailBitmap = Assets.loadContactPhotoThumbnail(context, thumbnail, minLength, minLength);
                    if(thumbnailBitmap != null) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), thumbnailBitmap);
                        // The radius is half the larger side; a 64x48 bitmap gets max(32, 24) =
                        // 32.
                        drawable.setCornerRadius(Math.max(thumbnailBitmap.getWidth()/2, thumbnailBitmap.getHeight()/2));
                        drawable.setAntiAlias(true);
                        holder.ivThumbnail.setImageDrawable(drawable);
                        holder.ivThumbnail.setTag(thumbnail);
                    } else {
                        // Falls back to the placeholder with tag "default", so a later bind with
                        // the same thumbnail string retries the load.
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
            if(!"default".equals(holder.ivThumbnail.getTag())) {
                // set the default thumbnail
                holder.ivThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
                holder.ivThumbnail.setTag("default");
            }
        }

        // Only _valid 1 gives full opacity and hides the renew link; 0 or any other value gives
        // alpha 0.5 and shows the link.
        boolean rightPin = valid == 1;
        holder.root.setAlpha(rightPin?1:.5f);
        holder.tvRenewAccess.setVisibility(rightPin?View.GONE:View.VISIBLE);

        // The listeners are reassigned on each bind but are the same two shared objects, so no
        // listener is created per row.
        holder.tvRenewAccess.setOnClickListener(this.keyShareSetupListener);
        holder.root.setOnClickListener(this.sharedKeyUserDetailListener);

    }
}
