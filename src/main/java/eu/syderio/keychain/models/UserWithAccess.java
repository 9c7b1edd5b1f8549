package eu.syderio.keychain.models;

/**
 * A user together with a flag for the user's access to a key, held as passed. DatabaseHelper sets
 * it while the user's share uses the key's current PIN and was neither revoked nor expired, so
 * isRevoked() is true for a user who still holds the key.
 */
public class UserWithAccess extends User {
    private boolean revoked;

    public UserWithAccess(User user, boolean revoked) {
        super(user.getId(), user.getName(), user.getEmail(), user.getThumbnail());
        this.revoked = revoked;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }
}
