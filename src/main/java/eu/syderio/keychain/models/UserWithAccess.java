package eu.syderio.keychain.models;

/**
 * A user together with a flag for the user's access to a key, held as passed.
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
