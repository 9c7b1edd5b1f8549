/*
 * Holds a user's id, name, email and thumbnail path, and reports the record as changed after a
 * real name change or while its id is not positive.
 */
package eu.syderio.keychain.models;

public class User {
    protected long id;
    protected String name;
    protected String email;
    protected String thumbnailPath;
    protected boolean changed;

    public User(long id, String name, String email, String thumbnailPath) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.thumbnailPath = thumbnailPath;
        changed = false;
    }

    /**
     * The -1 id makes isChanged return true for users built this way.
     */
    public User(String name, String email, String thumbnailPath) {
        this(-1, name, email, thumbnailPath);
    }


    public void setName(String name) {
        if (!this.name.equals(name)) {
            this.name = name;
            this.changed = true;
        }
    }

    public String getThumbnail() {
        return thumbnailPath;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public long getId() {
        return id;
    }

    public boolean isChanged() {
        return id <= 0 || changed;
    }

    /**
     * A Long argument is compared with id, so user.equals(5L) is true when id is 5; other objects
     * fall back to identity from Object.equals.
     */
    @Override
    public boolean equals( Object user ) {
        if( user instanceof Long ) {
            long userId = (Long) user;
            return this.id == userId;
        } else{
            return super.equals(user);
        }
    }
}
