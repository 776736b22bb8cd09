/*
 * Tags a name text with its language code for Gson output.
 */
package com.zenmeria.zeelosdk.lite.mapui.model.external;

public class Name extends BaseContent {

	public Name(String name, String languageCode) {
		super();
		setContent(name);
		setLanguageCode(languageCode);
	}
}
