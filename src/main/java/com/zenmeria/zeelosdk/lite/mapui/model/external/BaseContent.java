package com.zenmeria.zeelosdk.lite.mapui.model.external;

import E6.b;

import java.io.Serializable;

/**
 * Shared shape for one localized text: the text plus its language code, both null until set.
 */
class BaseContent implements Serializable {

	@b("content")
	private String content;

	@b("language_code")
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
