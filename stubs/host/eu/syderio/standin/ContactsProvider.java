// Stand-in for the phone's contacts: a ContentProvider for ContactsContract's authority
// ("com.android.contacts"), registered with Robolectric's content resolver by install(), holding a
// few contacts (names, e-mail addresses, one photo) in an in-memory SQLite database laid out like
// the real one (a contacts table, and data rows by MIME type). It answers the queries ContactsFragment
// makes (Contacts.CONTENT_URI sorted by name, Email.CONTENT_URI by contact_id) with the caller's
// projection, selection and sort order, and opens a contact's photo (PHOTO_THUMBNAIL_URI) as a PNG
// through ContentResolver.openInputStream.
package eu.syderio.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import org.apache.commons.lang3.ArrayUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1, EMAILS = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
    }

    private SQLiteDatabase db;

    /** Creates the provider and registers it for ContactsContract's authority; call under Robolectric. */
    public static ContactsProvider install() {
        ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Photos are handed to ContentResolver.openInputStream through Robolectric's stream suppliers: a
        // ParcelFileDescriptor from openFile cannot be closed on Java 17 without --add-opens java.base/java.io.
        ShadowContentResolver resolver = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        try (Cursor c = provider.db.query("contacts", new String[]{Contacts._ID, Contacts.PHOTO_THUMBNAIL_URI},
                Contacts.PHOTO_THUMBNAIL_URI + " IS NOT NULL", null, null, null, null)) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                resolver.registerInputStreamSupplier(Uri.parse(c.getString(1)), () -> provider.openPhoto(id));
            }
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, " + Contacts.DISPLAY_NAME
                + " TEXT, " + Contacts.PHOTO_THUMBNAIL_URI + " TEXT)");
        db.execSQL("CREATE TABLE data (" + Data._ID + " INTEGER PRIMARY KEY, " + Data.CONTACT_ID + " INTEGER, "
                + Data.MIMETYPE + " TEXT, " + Data.DATA1 + " TEXT, " + Photo.PHOTO + " BLOB)");
        addContact("Chloé Martin", false, "chloe.martin@example.net");
        addContact("Anna Müller", true, "anna.mueller@example.com", "anna@example.org");
        addContact("David Brown", false);
        addContact("Bob Smith", false, "bob.smith@example.com");
        return true;
    }

    private void addContact(String name, boolean withPhoto, String... emails) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        long id = db.insert("contacts", null, values);
        for (String email : emails) {
            values = new ContentValues();
            values.put(Data.CONTACT_ID, id);
            values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            values.put(Email.ADDRESS, email);
            db.insert("data", null, values);
        }
        if (withPhoto) {
            values = new ContentValues();
            values.put(Data.CONTACT_ID, id);
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            values.put(Photo.PHOTO, photo(name));
            db.insert("data", null, values);
            values = new ContentValues();
            values.put(Contacts.PHOTO_THUMBNAIL_URI, Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
                    Contacts.Photo.CONTENT_DIRECTORY).toString());
            db.update("contacts", values, Contacts._ID + " = ?", new String[]{String.valueOf(id)});
        }
    }

    /** A 240x160 PNG (not square, as camera photos are) with colours taken from the name. */
    private static byte[] photo(String name) {
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(name.hashCode() & 0xffffff), 240, 160, Color.WHITE));
        g.fillRect(0, 0, 240, 160);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(90, 30, 60, 60);
        g.fillOval(60, 100, 120, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case EMAILS:
                String where = Data.MIMETYPE + " = ?" + (selection != null ? " AND (" + selection + ")" : "");
                return db.query("data", projection, where, ArrayUtils.addFirst(selectionArgs, Email.CONTENT_ITEM_TYPE),
                        null, null, sortOrder);
            default:
                throw new IllegalArgumentException("not stood in: " + uri);
        }
    }

    /** The stored PNG of a contact's photo, or null when it has none. */
    private InputStream openPhoto(long contactId) {
        try (Cursor c = db.query("data", new String[]{Photo.PHOTO}, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(contactId), Photo.CONTENT_ITEM_TYPE}, null, null, null)) {
            return c.moveToFirst() ? new ByteArrayInputStream(c.getBlob(0)) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
