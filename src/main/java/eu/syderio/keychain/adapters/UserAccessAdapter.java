/*
 * Displays an in-memory list of UserWithAccess entries in a RecyclerView, one row per entry, with
 * name, email and a rounded contact photo. Rows can be selected through a shared MultiSelector.
 * The adapter reads straight from the list it was given, so getItemCount and onBindViewHolder
 * reflect changes made through getUserList once the RecyclerView is notified. Each ViewHolder is a
 * SwappingHolder tied to that MultiSelector, and a tap on a row is passed to it. Photos are cached
 * per holder by storing the loaded thumbnail string in the ImageView's tag.
 */
package eu.syderio.keychain.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;
import eu.syderio.keychain.models.UserWithAccess;

import java.io.IOException;
import java.util.List;

public class UserAccessAdapter extends RecyclerView.Adapter<UserAccessAdapter.ViewHolder> {

    private final int minLength;
    private final List<UserWithAccess> userList;
    private final Context context;
    private final MultiSelector multiSelector;

    /**
     * A non-static inner class, so each holder can reach the adapter's multiSelector. The
     * constructor makes the holder the click listener of its whole row.
     */
    public class ViewHolder extends SwappingHolder
            implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        final ImageView ivThumbnail;
        final TextView tvContactName;
        final TextView tvContactEmails;

        public ViewHolder(View root) {
            super(root, multiSelector);
            ivThumbnail = (ImageView) root.findViewById(R.id.ivThumbnail);
            tvContactName = (TextView) root.findViewById(R.id.tvContactName);
            tvContactEmails = (TextView) root.findViewById(R.id.tvContactEmails);

            root.setOnClickListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (multiSelector.tapSelection(this)) {
            }
        }

        @Override
        public void onClick(View v) {
            if (multiSelector.tapSelection(this)) {
            }
        }
    }

    public UserAccessAdapter(Context context, List<UserWithAccess> userList, MultiSelector multiSelector) {
        this.context = context;
        this.userList = userList;
        // Photo edge in pixels from the contact_size dimension, truncated to int and used as both
        // width and height of each loaded thumbnail.
        minLength = (int) context.getResources().getDimension(R.dimen.contact_size);
        this.multiSelector = multiSelector;
    }

    @Override
    public UserAccessAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_access_list_item, parent, false);
        UserAccessAdapter.ViewHolder holder = new UserAccessAdapter.ViewHolder(view);
        return holder;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(UserAccessAdapter.ViewHolder holder, int position) {
        // position indexes the list directly, so it must stay below userList.size(), the value
        // getItemCount reports.
        UserWithAccess user = userList.get(position);
        String name = user.getName();
        String email = user.getEmail();
        String thumbnail = user.getThumbnail();

        // Name and email are shown as they are, with no combining or fallback between them.
        holder.tvContactName.setText(name);
        holder.tvContactEmails.setText(email);

        if(!TextUtils.isEmpty(thumbnail)) {
            // load thumbnail if we don't already have it loaded
            if(!thumbnail.equals(holder.ivThumbnail.getTag())) {
                try {
                    Bitmap thumbnailBitmap = Assets.loadContactPhotoThumbnail(context, thumbnail, minLength, minLength);
                    if(thumbnailBitmap != null) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), thumbnailBitmap);
                        // A 64x64 bitmap gets radius max(32, 32) = 32, turning it into a circle.
                        drawable.setCornerRadius(Math.max(thumbnailBitmap.getWidth()/2, thumbnailBitmap.getHeight()/2));
                        drawable.setAntiAlias(true);
                        holder.ivThumbnail.setImageDrawable(drawable);
                        holder.ivThumbnail.setTag(thumbnail);
                    } else {
                        // A null bitmap falls back to the placeholder with tag "default", so a
                        // later bind retries the load.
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
            // The placeholder is applied only when the tag shows it is not already there.
            if(!"default".equals(holder.ivThumbnail.getTag())) {
                // set the default thumbnail
                holder.ivThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
                holder.ivThumbnail.setTag("default");
            }
        }



    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Returns the adapter's own list, not a copy, so callers see and can change exactly what is
     * rendered.
     */
    public List<UserWithAccess> getUserList() {
        return userList;
    }
}
