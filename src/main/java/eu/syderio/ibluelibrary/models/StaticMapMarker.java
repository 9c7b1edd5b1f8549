package eu.syderio.ibluelibrary.models;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StaticMapMarker {

	/**
	 * url to marker icon
	 */
	String icon;

	double lat;

	double lng;

	boolean shadow;

	/**
	 * constructor which accepts all needed attributes
	 *
	 * @param icon   url to marker icon
	 * @param lat	latitude of marker
	 * @param lng	longitude of marker
	 * @param shadow true, if this marker has an shadow
	 */
	public StaticMapMarker(String icon, double lat, double lng, boolean shadow) {
		this.icon = icon;
		this.lat = lat;
		this.lng = lng;
		this.shadow = shadow;
	}

	/**
	 * constructor which sets default shadow to true
	 *
	 * @param icon url to marker icon
	 * @param lat  latitude of marker
	 * @param lng  longitude of marker
	 */
	@SuppressWarnings("unused")
	public StaticMapMarker(String icon, double lat, double lng) {
		this(icon, lat, lng, true);
	}

	/**
	 * getter for icon
	 *
	 * @return url to marker icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * getter for latitude
	 *
	 * @return latitude of marker
	 */
	@SuppressWarnings("unused")
	public double getLat() {
		return lat;
	}

	/**
	 * getter for longitude
	 *
	 * @return longitude of marker
	 */
	@SuppressWarnings("unused")
	public double getLng() {
		return lng;
	}

	/**
	 * check if this marker has an shadow
	 *
	 * @return true, if marker has an shadow
	 */
	@SuppressWarnings("unused")
	public boolean isShadow() {
		return shadow;
	}

	/**
	 * override toString method to render a google maps api marker definition
	 *
	 * @return string representation of marker
	 */
	@Override
	public String toString() {
		String iconEncoded;
		try {
			iconEncoded = URLEncoder.encode(icon, "utf-8");
		} catch(UnsupportedEncodingException e) {
			iconEncoded = icon;
			e.printStackTrace();
		}

		String shadowPart = String.format("|shadow:%s", shadow ? "true" : "false");

		return String.format("markers=icon:%s%s|%s,%s", iconEncoded, (shadow ? "" : shadowPart), String.valueOf(lat), String.valueOf(lng));
	}
}
