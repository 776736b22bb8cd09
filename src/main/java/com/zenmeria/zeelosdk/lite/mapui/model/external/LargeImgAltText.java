/*
 * Holds the alt text for the large image, tagged with its language code.
 */
package com.zenmeria.zeelosdk.lite.mapui.model.external;

public class LargeImgAltText extends BaseContent {
	public LargeImgAltText(String largeImgAltText, String languageCode) {
		super();
		setContent(largeImgAltText);
		setLanguageCode(languageCode);
	}
}
