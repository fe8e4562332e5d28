/*
 * Keeps the running plug-in in a static field from start to stop, so getDefault gives null outside
 * that span. Each plug-in also gets its own secure-storage node, named by the bundle's symbolic
 * name.
 */
package com.vd.cc.eclipse.client.rest;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's life cycle.
 */
public class Activator extends AbstractUIPlugin {
	private static Activator plugin = null;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault already gives null while the bundle shuts down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * @return this plug-in's node of the Eclipse secure storage, with a child for each host
	 */
	public ISecurePreferences getCredentialsNode() {
		return SecurePreferencesFactory.getDefault().node(getBundle().getSymbolicName());
	}
}
