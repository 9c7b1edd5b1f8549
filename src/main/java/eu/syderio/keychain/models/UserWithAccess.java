package eu.syderio.keychain.models;

/**
 * A user together with a flag for the user's access to a key, held as passed. DatabaseHelper sets
 * it while the user's share uses the key's current PIN and was neither revoked nor expired, so
 * hasAccess() is true for a user who still holds the key.
 */
public class UserWithAccess extends User {
    private boolean hasAccess;

    public UserWithAccess(User user, boolean hasAccess) {
        super(user.getId(), user.getName(), user.getEmail(), user.getThumbnail());
        this.hasAccess = hasAccess;
    }

    public boolean hasAccess() {
        return hasAccess;
    }

    public void setHasAccess(boolean hasAccess) {
        this.hasAccess = hasAccess;
    }
}
