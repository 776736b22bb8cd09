/*
 * Tags a description text with its language code for Gson output.
 */
package com.zenmeria.zeelosdk.lite.mapui.model.external;

public class Description extends BaseContent {

	public Description(String desc, String languageCode) {
		super();
		setContent(desc);
		setLanguageCode(languageCode);
	}
}
