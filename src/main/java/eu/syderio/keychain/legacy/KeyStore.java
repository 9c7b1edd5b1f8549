/*
 * Keeps the app's keys in memory and persists them to the private file k.dat as a Java-serialized
 * list of JSON strings, one per key. The constructor loads the file once. Every later change
 * through saveKey, removeKey or setKeys rebuilds the whole string list from keys and rewrites the
 * file, so keys is the source of truth and encodedkeys only mirrors it as of the last write.
 */
package eu.syderio.keychain.legacy;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class KeyStore  {
	
	private List<Key> keys;
	private List<String> encodedkeys;
	private String secret;
	private static final String KEYFILE="k.dat";
	private Context context;

	/**
	 * loadKeys has to run here because it creates both lists that the save and remove methods use.
	 */
	public KeyStore(Context context) {
		this.context=context;
		setSecret();
		loadKeys();
	}
	
	/**
	 * Drops every key equal to this one, that is with the same serial, and then appends it, so an
	 * update replaces the old entry and moves it to the end.
	 */
	public void saveKey(Key key) {
		while (keys.contains(key)){
			keys.remove(key);
		}
		keys.add(key);
		storeKeys();
	}
	
	private void storeKeys() {
		encodedkeys.clear();
		for (Key key:keys) {
			String string=serializeKey(key);
			String encoded=encodeKey(string);
			encodedkeys.add(encoded);
		}
		saveKeys();
	}

	private String serializeKey(Key key) {
		return key.toString();
	}
	
	/**
	 * Returns the string unchanged, so each file entry is the plain JSON from Key.toString.
	 */
	private String encodeKey(String string) {
		return string;
	}

	private void storeKey(Key key,String encoded) {
		encodedkeys.add(encoded);
		decodeKey(encoded);
		saveKeys();
	}
	
	
	

	/**
	 * Write failures are only printed. Callers are not told, and the file may keep its old
	 * content. The file is closed either way.
	 */
	private void saveKeys() {

		try (FileOutputStream fos = context.openFileOutput(KEYFILE,Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(encodedkeys);
		} catch (Exception e) {
			e.printStackTrace();
		}

	
	}

	/**
	 * A missing or unreadable file, as on first run, is printed and leaves encodedkeys null, which
	 * becomes an empty list; entries that decode to null are skipped but stay in encodedkeys until
	 * the next write.
	 */
	@SuppressWarnings("unchecked")
	private void loadKeys() {
		keys=new ArrayList<Key>();
		
		try (FileInputStream fis = context.openFileInput(KEYFILE);
			ObjectInputStream ois = new ObjectInputStream(fis)) {
			encodedkeys = (List<String>) ois.readObject();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (encodedkeys==null) {
			encodedkeys=new ArrayList<String>();
			
		} else {
			for (String string:encodedkeys) {
				Key k=decodeKey(string);
				if (k!=null) keys.add(k);
			}
			
		}
		
	}

	private Key decodeKey(String string) {
		return Key.fromString(string);
		
	}

	/**
	 * Returns the live list; edits made through it reach the file only on the next saveKey,
	 * removeKey or setKeys.
	 */
	public List<Key> getKeys() {
		return keys;
	}
	
	private void setSecret() {
		secret="default_fallback";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm!=null) {
			secret=tm.getDeviceId();
		}
		if (secret==null || secret.isEmpty()){
			secret=Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
			
		
	}
	
	
	static String getStringFromByte(byte bytes[]) {
		String string=null;
		try {
			string=new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
		return string;
	}

	public void removeKey(Key key) {
		Log.e("keychain", "Remove key",new Exception());
		while (keys.contains(key)){
			keys.remove(key);
		}
		storeKeys();
	}

	/**
	 * Adopts the given list object itself as keys and writes it out.
	 */
	public void setKeys(List<Key> keyList) {
		this.keys=keyList;
		storeKeys();
	}

}
