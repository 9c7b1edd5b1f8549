package eu.syderio.ibluelibrary.models;

import android.os.Bundle;
import android.util.Log;

import eu.syderio.ibluelibrary.assets.BaseAssets;
import eu.syderio.ibluelibrary.interfaces.ISetupable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class IdObject implements Serializable, ISetupable {

	/**
	 * id that represents an invalid or not set object
	 */
	public static final int INVALID_ID = Integer.MIN_VALUE;

	/**
	 * id of elements
	 */
	protected int id;

	/**
	 * constructor to setup as non-initialized object
	 */
	@SuppressWarnings("UnusedDeclaration")
	protected IdObject() {
		setup(INVALID_ID);
	}

	/**
	 * constructor to setup with id
	 * @param id	id to setup with
	 */
	protected IdObject(int id) {
		setup(id);
	}

	/**
	 * constructor to setup from json object
	 * @param object json object to setup from
	 * @throws JSONException thrown if json object is invalid
	 */
	protected IdObject(JSONObject object) throws JSONException {
		setup(object, null);
	}

	/**
	 * method to setup with id
	 * @param id id to setup with
	 */
	public void setup(int id) {
		this.id = id;
	}

	/**
	 * method to setup as non-initialized object
	 */
	public void setup() {
		setup(INVALID_ID);
	}

	/**
	 * method to setup from json object
	 *
	 * @param object json object to setup from
	 * @param extras extra data for setup
	 * @throws JSONException thrown if json object is invalid
	 */
	@Override
	public void setup(JSONObject object, Bundle extras) throws JSONException {
		int id = BaseAssets.getInt(object, "id", INVALID_ID);
		setup(id);
	}

	/**
	 * getter for id
	 * @return current id
	 */
	protected int getId() {
		return id;
	}

	/**
	 * check for a valid id
	 * @return true, if valid
	 */
	protected boolean isValidId() {
		return id != INVALID_ID;
	}

	/**
	 * check for a invalid id
	 * @return true, if invalid
	 */
	protected boolean isInvalidId() {
		return id == INVALID_ID;
	}

	/**
	 * compare this object with another one
	 *
	 * @param otherObject object to compare
	 * @return true, if those are equals
	 */
	@Override
	public boolean equals(Object otherObject) {
		if(otherObject != null) {
			if(otherObject instanceof IdObject) {
				return id == ((IdObject) otherObject).getId();
			} else if(otherObject instanceof Integer) {
				return id == (Integer) otherObject;
			}
		}

		return super.equals(otherObject);
	}

	/**
	 * equal objects share the id, so the id is the hash code (as it is for an equal Integer)
	 */
	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * serialize an object to an byte array for transfer it to somewhere
	 *
	 * @param object object to serialize
	 * @return serialized object
	 */
	public static byte[] serializeObject(Object object) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out;
		byte[] data;
		try {
			out = new ObjectOutputStream(bos);
			out.writeObject(object);
			out.close();
			data = bos.toByteArray();
		} catch(IOException ioe) {
			Log.e("serializeObject", "error", ioe);
			return null;
		}

		return data;
	}

	/**
	 * deserialize previously serialized object
	 *
	 * @param data byte array to deserialize
	 * @return deserialized object
	 */
	public static Object deserializeObject(byte[] data) {
		ObjectInputStream in;
		Object object;
		try {
			in = new ObjectInputStream(new ByteArrayInputStream(data));
			object = in.readObject();
			in.close();
		} catch(ClassNotFoundException cnfe) {
			Log.e("deserializeObject", "class not found error", cnfe);
			return null;
		} catch(IOException ioe) {
			Log.e("deserializeObject", "io error", ioe);
			return null;
		}

		return object;
	}
}
