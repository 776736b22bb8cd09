/*
 * Tags a location text with its language code for Gson output.
 */
package com.zenmeria.zeelosdk.lite.mapui.model.external;

public class Location extends BaseContent {

	public Location(String location, String languageCode) {
		super();
		setContent(location);
		setLanguageCode(languageCode);
	}
}
