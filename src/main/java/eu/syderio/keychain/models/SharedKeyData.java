/*
 * Carries the data of one shared key, set once in the constructor and read through getters, plus
 * two ways of comparing a PIN hash with the stored pin.
 */
package eu.syderio.keychain.models;

import android.text.TextUtils;

public class SharedKeyData {
    String sharedKeyId;
    String pin;
    long state;
    boolean singleUse;
    long expirationDate;
    long lastUseTime;
    User user;
    private final int max_action;
    private final long createTime;

    /**
     * state arrives as an int and is widened to the long field.
     */
    public SharedKeyData(String sharedKeyId,
                         long createTime,
                         String pin,
                         int state,
                         int maxAction,
                         boolean singleUse,
                         long expirationDate,
                         long lastUseTime,
                         User user
    ) {
        this.sharedKeyId = sharedKeyId;
        this.pin = pin;
        this.state = state;
        this.singleUse = singleUse;
        this.expirationDate = expirationDate;
        this.lastUseTime = lastUseTime;
        this.user = user;
        this.max_action = maxAction;
        this.createTime = createTime;
    }

    public String getSharedKeyId() {
        return sharedKeyId;
    }

    public String getPin() {
        return pin;
    }

    public long getState() {
        return state;
    }

    public boolean isSingleUse() {
        return singleUse;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }

    public User getUser() {
        return user;
    }

    public int getMaxAction() {
        return max_action;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Rejects null and empty input, so an empty stored pin never matches here.
     */
    public boolean isPinEqual(String currentPinHash) {
        return !TextUtils.isEmpty(currentPinHash) && currentPinHash.equals(pin);
    }

    /**
     * Rejects only null: with pin and argument both empty this returns true, while isPinEqual
     * returns false.
     */
    public boolean hasValidPin(String currentHashPin) {
        return currentHashPin != null && currentHashPin.equals(pin);
    }
}
