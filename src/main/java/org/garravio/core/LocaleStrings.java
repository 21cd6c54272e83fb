/*
 * Loads the properties file named after the locale constant, so PT_BR reads
 * strings_PT_BR.properties, once when the instance is built, and answers later lookups from
 * memory; a key missing from the file yields null.
 */
package org.garravio.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Textos de um locale, lidos do arquivo UTF-8 strings_&lt;locale&gt;.properties
 * deste pacote.
 */
public class LocaleStrings {
	private Properties strings = new Properties();

	public LocaleStrings(SchedulerRuntime.Locale locale) {
		String name = "strings_" + locale.name() + ".properties";
		try (InputStream in = LocaleStrings.class.getResourceAsStream(name)) {
			strings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A read failure surfaces as an unchecked exception that carries the resource name.
			throw new UncheckedIOException(name, e);
		}
	}

	public String getString(String key) {
		return strings.getProperty(key);
	}
}
