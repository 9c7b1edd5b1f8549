/*
 * Describes a contact by name, emails and thumbnail path, and matches it against typed search
 * text.
 */
package eu.syderio.keychain.models;

import android.text.TextUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Contact {
    protected String name;
    protected String[] emails;
    protected String thumbnailPath;

    public Contact(String name, List<String> emails,  String thumbnailPath) {
        this.name = name;
        // Copies the list into an array, so later changes to the caller's list do not show here.
        this.emails = emails.toArray(new String[0]);
        this.thumbnailPath = thumbnailPath;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String[] getEmails() {
        return emails;
    }

    /**
     * Every space-separated word must occur, ignoring accents and case, in the name or in at least
     * one email. Empty words from repeated spaces are skipped, so blank text matches. For example,
     * "jo smi" matches the name José Smith, since JO and SMI both occur in JOSE SMITH.
     */
    public boolean contains( String text ) {
        String[] textParts = text.split(" ");

        for(String textPart: textParts) {
            if( TextUtils.isEmpty( textPart )) {
                continue;
            }

            boolean contain = false;
            textPart = StringUtils.stripAccents(textPart).toUpperCase();

            if (StringUtils.stripAccents(name).toUpperCase().contains(textPart)) {
                contain = true;
            }

            for (String email : emails) {
                if (StringUtils.stripAccents(email).toUpperCase().contains(textPart)) {
                    contain = true;
                    break;
                }
            }

            if(!contain) {
                return false;
            }
        }

        return true;
    }
}
