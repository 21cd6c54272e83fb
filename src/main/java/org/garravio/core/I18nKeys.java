package org.garravio.core;

/**
 * Chaves dos textos localizados lidos por LocaleStrings.
 */
public enum I18nKeys {
	JM_INTERVAL("jm.interval"),
	JM_DESCRIPTION("jm.description"),
	JM_ACTION("jm.action"),
	JM_TRIGGER("jm.trigger");

	private String value;

	I18nKeys(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
