/*
 * Binds the rows of a cursor into the contact list item layout of a RecyclerView. Each row's first
 * line shows the person's name and/or email, and its second line shows the event time and an
 * action label. onCreateViewHolder inflates the layout once per holder and passes the three views
 * to ViewHolder. onBindViewHolder expects the cursor to already be on the row it binds, and it
 * fills those views. The thumbnail ImageView's tag records which image the view shows, so a
 * recycled holder reloads the photo only when the row's thumbnail string is different.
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

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class LogCursorAdapter extends CursorRecyclerViewAdapter<LogCursorAdapter.ViewHolder> {

    private final DateFormat dateTimeFormat;
    private final int minLength;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvContactName;
        TextView tvContactEmails;
        ImageView ivThumbnail;

        public ViewHolder(View root, TextView name, TextView emails, ImageView ivThumbnail) {
            super(root);

            tvContactName = name;
            tvContactEmails = emails;
            this.ivThumbnail = ivThumbnail;
        }
    }

    private final Context context;

    public LogCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        // Photo edge in pixels, taken from the contact_size dimension and truncated toward zero
        // (48.75 becomes 48). It is used as both the requested width and height of every
        // thumbnail.
        minLength = (int) context.getResources().getDimension(R.dimen.contact_size);
        // Medium date plus medium time in the device's default locale. It is built once and reused
        // for every bound row.
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    }

    @Override
    public LogCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
        TextView name = (TextView) view.findViewById(R.id.tvContactName);
        TextView emails = (TextView) view.findViewById(R.id.tvContactEmails);

        ViewHolder holder = new ViewHolder(view, name, emails, ivThumbnail);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // Columns are looked up by name on every bind, so the cursor must expose _name, _email,
        // _thumbnail, _time and _action.
        String name = cursor.getString(cursor.getColumnIndex("_name"));
        String email = cursor.getString(cursor.getColumnIndex("_email"));
        String thumbnail = cursor.getString(cursor.getColumnIndex("_thumbnail"));
        // _time goes into Date(long) below, so it is treated as milliseconds since the epoch.
        long time = cursor.getLong(cursor.getColumnIndex("_time"));
        int action = cursor.getInt(cursor.getColumnIndex("_action"));

        String timeText = dateTimeFormat.format(new Date(time));
        String actionText = Assets.getActionText(context, action);

        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(email)) {
            holder.tvContactName.setText(String.format("%s (%s)", name, email));
        } else if (!TextUtils.isEmpty(name)) {
            holder.tvContactName.setText(name);
        } else if (!TextUtils.isEmpty(email)) {
            holder.tvContactName.setText(email);
        } else {
            holder.tvContactName.setText("");
        }

        // The second line joins the formatted time and the action label from Assets.getActionText
        // with " - ".
        holder.tvContactEmails.setText(String.format("%s - %s", timeText, actionText));

        if (!TextUtils.isEmpty(thumbnail)) {
            // load thumbnail if we don't already have it loaded
            if (!thumbnail.equals(holder.ivThumbnail.getTag())) {
                try {
                    Bitmap thumbnailBitmap = Assets.loadContactPhotoThumbnail(context, thumbnail, minLength, minLength);
                    if (thumbnailBitmap != null) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), thumbnailBitmap);
                        // The radius is half the larger side: a 96x80 bitmap gets max(48, 40) =
                        // 48, which makes a square bitmap a full circle.
                        drawable.setCornerRadius(Math.max(thumbnailBitmap.getWidth() / 2, thumbnailBitmap.getHeight() / 2));
                        drawable.setAntiAlias(true);
                        holder.ivThumbnail.setImageDrawable(drawable);
                        holder.ivThumbnail.setTag(thumbnail);
                    } else {
                        // A null bitmap and an IOException both fall back to the placeholder
                        // tagged "default", so the next bind with the same thumbnail string tries
                        // the load again.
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
            // With no thumbnail, the placeholder is applied only when the view is not already
            // showing it.
            if (!"default".equals(holder.ivThumbnail.getTag())) {
                // set the default thumbnail
                holder.ivThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
                holder.ivThumbnail.setTag("default");
            }
        }

    }
}
