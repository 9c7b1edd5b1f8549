/*
 * Binds a list of users with access to a device into RecyclerView rows showing name, email and a
 * round contact thumbnail, dimming rows whose access has lapsed and revealing a renew label on
 * them. The constructor builds two click listeners shared by every row, and onBindViewHolder
 * writes the user id as the tag on the row and on the renew label so those listeners can read it
 * back. A click on the label opens the key share setup page and a click on the row opens the user
 * detail page, each getting the device address and user id in a Bundle through the activity's
 * fragment helper.
 */
package eu.syderio.keychain.adapters;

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
import eu.syderio.keychain.models.UserWithAccess;

import java.io.IOException;
import java.util.List;

public class UserWithRenewAdapter extends RecyclerView.Adapter<UserWithRenewAdapter.ViewHolder> {

    private final List<UserWithAccess> userList;
    private final MainActivity context;
    /**
     * Pixel size from the contact_size dimension, truncated to int (48.7px becomes 48), used as
     * both the requested width and height of every thumbnail.
     */
    private final int minLength;
    private final String deviceAddress;
    private final View.OnClickListener keyShareSetupListener;
    private final View.OnClickListener sharedKeyUserDetailListener;

    public UserWithRenewAdapter(final MainActivity context, final List<UserWithAccess> userList, final String deviceAddress) {
        this.context = context;
        this.userList = userList;
        this.minLength = (int) context.getResources().getDimension(R.dimen.contact_size);
        this.deviceAddress = deviceAddress;

        this.keyShareSetupListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // The tag is the user id set in onBindViewHolder; with no tag, putLong unboxes
                    // null and throws, which the catch below only logs, so no page opens.
                    final Long userId = (Long) v.getTag();
                    final Bundle args = new Bundle();
                    args.putString("device_address", deviceAddress);
                    args.putLong("user_id", userId);
                    context.getFragmentHelper().nextPage(KeyShareSetupFragment.class, args);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        };
        this.sharedKeyUserDetailListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    final Long userId = (Long) v.getTag();
                    final Bundle args = new Bundle();
                    args.putString("device_address", deviceAddress);
                    args.putLong("user_id", userId);
                    context.getFragmentHelper().nextPage(SharedKeyUserDetailFragment.class, args);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_access_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final UserWithAccess user = this.userList.get(position);
        final String name = user.getName();
        final String email = user.getEmail();
        final String thumbnail = user.getThumbnail();

        // Ids go into view tags because the shared listeners have no other link back to the user
        // bound to the clicked row.
        holder.root.setTag(user.getId());

        holder.tvRenewAccess.setTag(user.getId());

        holder.tvContactName.setText(name);
        holder.tvContactEmails.setText(email);

        if (!TextUtils.isEmpty(thumbnail)) {
            // The image view's tag records which thumbnail string it currently shows, so rebinding
            // a recycled holder with the same thumbnail skips reloading and re-rounding the
            // bitmap.
            if (!thumbnail.equals(holder.ivThumbnail.getTag())) {
                try {
                    final Bitmap thumbnailBitmap = Assets.loadContactPhotoThumbnail(this.context, thumbnail, minLength, minLength);
                    if (thumbnailBitmap != null) {
                        final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(this.context.getResources(), thumbnailBitmap);
                        // Half the larger side as the radius turns a square bitmap into a circle;
                        // for a 96x80 bitmap the radius is max(48, 40) = 48.
                        drawable.setCornerRadius(Math.max(thumbnailBitmap.getWidth() / 2, thumbnailBitmap.getHeight() / 2));
                        drawable.setAntiAlias(true);
                        holder.ivThumbnail.setImageDrawable(drawable);
                        holder.ivThumbnail.setTag(thumbnail);
                    } else {
                        // A null bitmap and a failed load both fall back to the placeholder icon,
                        // tagged "default" so later binds can tell it apart from a real thumbnail.
                        holder.ivThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
                        holder.ivThumbnail.setTag("default");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    holder.ivThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
                    holder.ivThumbnail.setTag("default");
                }
            }
        } else if(!"default".equals(holder.ivThumbnail.getTag())){
            holder.ivThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
            holder.ivThumbnail.setTag("default");
        }
        // When hasAccess is true, the row is drawn fully opaque with the renew label hidden.
        // Otherwise the row is dimmed to half opacity and the label is shown.
        final boolean hasAccess = user.hasAccess();
        holder.root.setAlpha(hasAccess ? 1 : 0.5f);
        holder.tvRenewAccess.setVisibility(hasAccess ? View.GONE : View.VISIBLE);
        holder.tvRenewAccess.setOnClickListener(this.keyShareSetupListener);
        holder.root.setOnClickListener(sharedKeyUserDetailListener);
    }

    @Override
    public int getItemCount() {
        return this.userList.size();
    }

    /**
     * Returns the same list the adapter reads from, not a copy.
     */
    public List<UserWithAccess> getUserList() {
        return userList;
    }

    /**
     * Non-static inner class, so it can reach the adapter's two listeners when attaching them to
     * the row and the renew label.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View root;
        final ImageView ivThumbnail;
        final TextView tvContactName;
        final TextView tvContactEmails;
        private final TextView tvRenewAccess;

        public ViewHolder(final View root) {
            super(root);
            this.root = root;
            this.ivThumbnail = (ImageView) root.findViewById(R.id.ivThumbnail);
            this.tvContactName = (TextView) root.findViewById(R.id.tvContactName);
            this.tvContactEmails = (TextView) root.findViewById(R.id.tvContactEmails);
            this.tvRenewAccess = (TextView) Assets.findViewById(root, R.id.tvRenewAccess);

            root.setOnClickListener(sharedKeyUserDetailListener);
            tvRenewAccess.setOnClickListener(keyShareSetupListener);
        }
    }
}
