/*
 * Holds the alt text for the small image, tagged with its language code.
 */
package com.zenmeria.zeelosdk.lite.mapui.model.external;

public class SmallImgAltText extends BaseContent {
	public SmallImgAltText(String smallImgAltText, String languageCode) {
		super();
		setContent(smallImgAltText);
		setLanguageCode(languageCode);
	}
}
