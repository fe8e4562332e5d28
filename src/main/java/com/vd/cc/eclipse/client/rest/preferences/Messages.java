/*
 * Holds the page's translatable texts: when the class loads, Eclipse NLS fills each public static
 * String field from the messages properties bundle in this package. It does this by matching each
 * field's name to a key, so renaming a field requires renaming its key in every properties file.
 */
package com.vd.cc.eclipse.client.rest.preferences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.client.rest.preferences.messages"; //$NON-NLS-1$
	public static String CloudConnectorPropertyPage_0;
	public static String CloudConnectorPropertyPage_1;
	public static String CloudConnectorPropertyPage_2;
	public static String CloudConnectorPropertyPage_4;
	public static String CloudConnectorPropertyPage_6;
	public static String CloudConnectorPropertyPage_7;
	public static String CloudConnectorRestClient_0;
	public static String CloudConnectorRestClient_1;
	public static String CloudConnectorRestClient_2;
	public static String DebugServerPage_0;
	public static String DebugServerPage_1;
	public static String DebugServerPage_10;
	public static String DebugServerPage_11;
	public static String DebugServerPage_15;
	public static String DebugServerPage_2;
	public static String DebugServerPage_7;
	public static String DebugServerPage_8;
	public static String DebugServerPage_9;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor keeps the class from being instantiated, because its texts are only
	 * read as static fields.
	 */
	private Messages() {
	}
}
