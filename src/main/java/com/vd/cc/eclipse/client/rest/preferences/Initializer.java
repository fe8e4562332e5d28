/*
 * Supplies the default values for the connection preferences and defines the keys under which the
 * preference page's editors store them. When preference defaults are first needed, the platform
 * calls initializeDefaultPreferences, which writes these defaults into the plug-in's preference
 * store.
 */
package com.vd.cc.eclipse.client.rest.preferences;

import com.vd.cc.eclipse.client.rest.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.Constants;

/**
 * Class used to initialize default preference values.
 */
public class Initializer extends AbstractPreferenceInitializer {
	/**
	 * The page binds its field editors to these exact key strings, so renaming a key leaves any
	 * value already stored under the old key unread.
	 */
	public static final String PLUGIN_VERSION = "com.vd.cc-eclipse-client-rest.plugin_version";
	public static final String PROTOCOL = "com.vd.cc-eclipse-client-rest.protocol";
	public static final String HOST = "com.vd.cc-eclipse-client-rest.host";
	public static final String PORT = "com.vd.cc-eclipse-client-rest.port";
	public static final String CONNECT_TIMEOUT = "com.vd.cc-eclipse-client-rest.connect.timeout";
	public static final String READ_TIMEOUT = "com.vd.cc-eclipse-client-rest.read.timeout";
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore prefStore = Activator
				.getDefault()
				.getPreferenceStore();
		// The default is the Bundle-Version header from the plug-in manifest, so the read-only
		// version field always shows the installed bundle's version.
		prefStore.setDefault(PLUGIN_VERSION, Activator.getDefault().getBundle().getHeaders().get(Constants.BUNDLE_VERSION).toString());
		prefStore.setDefault(PROTOCOL, true);
		prefStore.setDefault(HOST, "connector.service.example");
		// Port 443 matches the https default above, so the page shows no port warning for the
		// defaults.
		prefStore.setDefault(PORT, 443);
		// These give 10000 for the connect timeout and 30000 for the read timeout. The connection
		// test passes both to the client without changing them.
		prefStore.setDefault(CONNECT_TIMEOUT, 10 * 1000);
		prefStore.setDefault(READ_TIMEOUT, 30 * 1000);
	}

}
