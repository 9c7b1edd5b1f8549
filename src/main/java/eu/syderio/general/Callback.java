package eu.syderio.general;

public interface Callback {

    /**
     * Receives the id of the authentication key that was deleted.
     */
    void onDeleted(String authenticationKeyId);
}
