/*
 * Maps the dgbf.environment property, in any letter case, to an environment. Returns null when the
 * property is unset; valueOf throws on an unknown name.
 */
package ci.gouv.dgbf.extension.environment;

import ci.gouv.dgbf.extension.core.ConfigurationHelper;

public enum Environment {
	DEV, PREPROD, PROD;

	public static Environment getCurrent() {
		String name = new ConfigurationHelper().getValue(String.class, CONFIGURATION_PROPERTY_NAME, null);
		return name == null ? null : valueOf(name.toUpperCase());
	}

	public static final String CONFIGURATION_PROPERTY_NAME = "dgbf.environment";
}
