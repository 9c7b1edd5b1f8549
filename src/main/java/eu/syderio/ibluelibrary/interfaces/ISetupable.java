package eu.syderio.ibluelibrary.interfaces;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public interface ISetupable {

	/**
	 * abstract setup method
	 * @param object	json object to setup from
	 * @param extras extra data for setup
	 * @throws JSONException thrown if json object is invalid
	 */
	void setup(JSONObject object, Bundle extras) throws JSONException;

}
