/*
 * Shows a list of Contact models in a RecyclerView, each item with the contact's name, its emails
 * joined by commas, and a round thumbnail. Thumbnails are decoded through the Assets helper at a
 * target size taken from a dimension resource. The image view's tag records which thumbnail path,
 * or the marker "default", is on screen, so rebinding to the same picture skips a fresh decode.
 * The adapter holds the list passed in by reference, and getContactList returns that same list.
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
import android.widget.ImageView;
import android.widget.TextView;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;
import eu.syderio.keychain.models.Contact;

import java.io.IOException;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

    private final Context context;
    private final List<Contact> contactList;

    private LayoutInflater mInflater;

    /**
     * Thumbnail edge in pixels, used as both the requested width and the requested height.
     */
    private final int minLength;

    public ContactsAdapter(Context context, List<Contact> list) {
        this.context = context;

        mInflater = LayoutInflater.from(context);
        minLength = (int) context.getResources().getDimension(R.dimen.contact_size);
        contactList = list;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.contact_list_item, parent, false);

        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
        TextView name = (TextView) view.findViewById(R.id.tvContactName);
        TextView emails = (TextView) view.findViewById(R.id.tvContactEmails);
        // Child views are looked up once here and kept in the holder, so binding does no view
        // searching.
        ViewHolder holder = new ViewHolder(view, name, emails, ivThumbnail);

        return holder;
    }

    @Override
    public void onBindViewHolder(ContactsAdapter.ViewHolder holder, int position) {
        Contact contact = contactList.get(position);
        // getEmails must not return null, because join iterates over it; an empty collection gives
        // an empty string.
        String emails = TextUtils.join(", ", contact.getEmails());

        holder.name.setText(contact.getName());
        holder.emails.setText(emails);

        String thumbnail = contact.getThumbnailPath();

        if (!TextUtils.isEmpty(thumbnail)) {
            // The tag comparison skips decoding when this image view already shows the same path,
            // as happens when a holder is rebound to the same contact.
            if (!thumbnail.equals(holder.ivThumbnail.getTag())) {
                //load thumbnail
                try {
                    Bitmap thumbnailBitmap = Assets.loadContactPhotoThumbnail(context, thumbnail, minLength, minLength);
                    if (thumbnailBitmap != null) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), thumbnailBitmap);
                        // The radius is half the larger edge, so a 96 by 96 bitmap gets radius 48
                        // and is drawn as a circle.
                        drawable.setCornerRadius(Math.max(thumbnailBitmap.getWidth() / 2, thumbnailBitmap.getHeight() / 2));
                        drawable.setAntiAlias(true);

                        holder.ivThumbnail.setImageDrawable(drawable);
                        // The path becomes the tag only after a successful decode. A failed load
                        // sets "default" instead, so a later bind of the same contact tries the
                        // decode again.
                        holder.ivThumbnail.setTag(thumbnail);
                    } else {
                        holder.ivThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
                        holder.ivThumbnail.setTag("default");
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                    holder.ivThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
                    holder.ivThumbnail.setTag("default");
                }
            }
        } else {
            // Contacts without a thumbnail get the placeholder icon, which is set only if the view
            // is not already showing it.
            if (!"default".equals(holder.ivThumbnail.getTag())) {
                holder.ivThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
                holder.ivThumbnail.setTag("default");
            }
        }
    }


    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Returns the same list the adapter reads from, so changes to it show only after the adapter
     * is notified.
     */
    public List<Contact> getContactList() {
        return contactList;
    }


    /**
     * Holds the item's name, emails and thumbnail views, found once in onCreateViewHolder.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView emails;
        ImageView ivThumbnail;

        public ViewHolder(View v, TextView name, TextView emails, ImageView ivThumbnail) {
            super(v);
            this.name = name;
            this.emails = emails;
            this.ivThumbnail = ivThumbnail;
        }
    }

}
