/*
 * Exposes the attributes of one SAX element through the PropertiesLoader interface, so that
 * element attributes can be read as typed settings. The numeric getters trim the raw attribute
 * text and parse it, returning the caller's default when the text is blank or will not parse. The
 * string getters hand back the attribute value as SAX reports it.
 */
package quasalix.common.xml;

import quasalix.common.persist.PropertiesLoader;
import quasalix.common.util.Objects;
import quasalix.common.util.StringUtil;

import checkers.nullness.quals.Nullable;

import org.xml.sax.Attributes;

public class FromXMLAttributesPropertiesLoader implements PropertiesLoader {

	private final Attributes attr;

	public FromXMLAttributesPropertiesLoader(Attributes attr) {
		this.attr = attr;
	}

	@Override
	public int getInt(String propKey, int defaultValue) {
		String raw = attr.getValue(propKey);
		if (StringUtil.isNotBlank(raw)) {
			try {
				// Whitespace around the number is tolerated: " 42 " yields 42, while "4x" leaves
				// the default in place.
				defaultValue = Integer.parseInt(raw.trim());
			} catch (NumberFormatException ignored) {
			}
		}
		return defaultValue;
	}

	@Override
	public String getString(String propKey, String defaultValue) {
		return Objects.firstNonNull(attr.getValue(propKey), defaultValue);
	}

	@Override
	public @Nullable String getOptString(String propKey) {
		return attr.getValue(propKey);
	}

	@Override
	public double getDouble(String propKey, double defaultValue) {
		String raw = attr.getValue(propKey);
		if (StringUtil.isNotBlank(raw)) {
			try {
				defaultValue = Double.parseDouble(raw.trim());
			} catch (NumberFormatException ignored) {
			}
		}
		return defaultValue;
	}

}
