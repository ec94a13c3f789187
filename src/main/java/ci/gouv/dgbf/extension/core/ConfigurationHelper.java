/*
 * Reads a typed value from the MicroProfile configuration, returning the given default when the
 * property is absent.
 */
package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import org.eclipse.microprofile.config.ConfigProvider;

@ApplicationScoped
public class ConfigurationHelper {

	public <T> T getValue(Class<T> type, String name, T defaultValue) {
		return ConfigProvider.getConfig().getOptionalValue(name, type).orElse(defaultValue);
	}
}
