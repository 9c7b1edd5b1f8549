/*
 * Holds one stored key's settings and converts it to and from JSON with Gson, which writes every
 * instance field, including the private ones, and leaves out the static constants. Equality and
 * hashing use the serial alone, so two Key objects with the same serial count as the same key in
 * lists and sets.
 */
package eu.syderio.keychain.legacy;

import com.google.gson.Gson;

@SuppressWarnings("UnusedDeclaration")
public class Key {

	/**
	 * Values for mode; a new Key starts in MODE_BISTABLE (0) through the initializer on mode.
	 */
	public static int MODE_IMPULSE=1;
	public static int MODE_BISTABLE=0;
	
	public static int TYPE_GATE=1;
	public static int TYPE_DOOR=2;
    String name;
    String address;
    String pin;
    String serial;
    int type;
    int mode=MODE_BISTABLE;
    int notifMode;
    int color;

    private String password;
    private int singleUse;

    String image;

    boolean foreign=false;
    String deviceName;

	long lastAccessTime=0;
	public long timeLimit=0;

    public void setAddress(String MAC) {
		address=MAC;
	}

	public void setPin(String pin) {
		this.pin=pin;
	}
	
	@Override
	public String toString() {
    	Gson gson = new Gson();
        return gson.toJson(this);
	}
	
	/**
	 * Gson builds the Key through its no-argument constructor, so fields absent from the JSON keep
	 * their initial values, e.g. mode stays MODE_BISTABLE; a null or empty string gives null
	 * rather than a Key.
	 */
	public static Key fromString(String string) {
        Gson gson = new Gson();

		return gson.fromJson(string,Key.class);
	}
	
	
	public int getMode() {
		return mode;
	}
	
	
	public void setColor(int color) {
		this.color=color;
	}
	
	public int getColor() {
		return color;
	}



	/**
	 * Uses only serial to stay consistent with equals; a null serial hashes to 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((serial == null) ? 0 : serial.hashCode());

		return result;
	}



	/**
	 * Two keys of the same class are equal when their serials are equal or both null, whatever
	 * their other fields hold.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Key other = (Key) obj;
		if (serial == null) {
			if (other.serial != null)
				return false;
		} else if (!serial.equals(other.serial))
			return false;

		return true;
	}
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name=name;
	}


	public String getAddress() {
		return address;
	}
	public String getSerial() {
		return serial;
	}
	
	public int getDeviceType() {
		return type;
	}
	
	public String getPin() {
		return pin;
	}

	public boolean isForeign() {
		return foreign;
	}
	
	public void setPassword(String password) {
		this.password=password;
	}

	public void setType(int deviceType) {
		this.type=deviceType;
		
	}
	
	public void setSerial(String serialNumber) {
		this.serial=serialNumber;
	}
	
	
	public void setSingeUse(int oneTime) {
		singleUse=oneTime;
	}
	
	public int getSingleUse() {
		return singleUse;
	}
	
	public void setMode(int mode) {
		this.mode=mode;
	}


	public void setImage(String imgPath) {
		this.image=imgPath;
	}
	public String getImage() {
		return image;
	}


	public void setForeign(boolean b) {
		foreign=b;
	}


	public String getDeviceName() {
		return deviceName;
	}


	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setNotifMode(int mode) {
		notifMode=mode;
	}
	public int getNotifMode() {
		return notifMode;
	}

}
