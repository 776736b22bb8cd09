/*
 * Holds one text value paired with a language code. Gson writes it under "content" and
 * "language_code", and subclasses fill both fields through the setters.
 */
package com.zenmeria.zeelosdk.lite.mapui.model.external;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class BaseContent implements Serializable {

	@SerializedName("content")
	private String content;

	@SerializedName("language_code")
	private String languageCode;

	public BaseContent() {

	}

	public String getContent() {
		return content;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
}
