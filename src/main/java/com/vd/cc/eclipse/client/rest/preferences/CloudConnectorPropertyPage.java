/*
 * Builds the plug-in preference page for the connection to a Cloud Connector service and stores
 * each value in the plug-in's preference store under the keys that Initializer gives defaults for.
 * createFieldEditors lays out the editors and two buttons: one clears the stored credentials, and
 * one runs a live connection test with the values typed on the page, before they are applied.
 * propertyChange checks every value edit. It flags a host that is neither a dotted IPv4 address
 * nor a host name, and it warns when the port differs from 443 for https or 80 for http.
 */
package com.vd.cc.eclipse.client.rest.preferences;

import com.vd.cc.client.rest.CloudConnector;
import com.vd.cc.eclipse.client.rest.Activator;
import com.vd.cc.eclipse.client.rest.CloudConnectorRestClient;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.jenerateit.util.StringTools;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>,
 * we can use the field support built into JFace that allows us to create a
 * page that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */
public class CloudConnectorPropertyPage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {
	private IWorkbench workbench = null;
	
	private StringFieldEditor	pluginVersion = null;
	private BooleanFieldEditor	protocol = null;
	private StringFieldEditor	host = null;
	private IntegerFieldEditor	port = null;
	private IntegerFieldEditor	connectTimeout = null;
	private IntegerFieldEditor	readTimeout = null;
	
	public CloudConnectorPropertyPage() {
		super(GRID);
		// The page's editors load and save through the plug-in's own store, so the defaults that
		// Initializer sets there appear here on Restore Defaults.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(Messages.DebugServerPage_0);
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// getControl() only returns a control after super.createControl has built the page, so the
		// help context has to be set after that call.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.vd.cc-eclipse-client-rest.preferences_server_connection");
	}
	
	/**
	 * Creates the field editors. Field editors are abstractions of
	 * the common GUI blocks needed to manipulate various types
	 * of preferences. Each field editor knows how to save and
	 * restore itself.
	 */
	@Override
	public void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		this.pluginVersion = new StringFieldEditor(Initializer.PLUGIN_VERSION, 
                Messages.DebugServerPage_1, parent);
		addField(this.pluginVersion);
		// The version is shown read-only: the editor still loads and saves its key, but the user
		// cannot edit it.
		this.pluginVersion.setEnabled(false, parent);
		
		this.protocol = new BooleanFieldEditor(Initializer.PROTOCOL, 
                Messages.DebugServerPage_2,
                parent);
		addField(this.protocol);
		this.protocol.setEnabled(true, parent);
		
		this.host = new StringFieldEditor(Initializer.HOST, Messages.DebugServerPage_7,
				StringFieldEditor.UNLIMITED, StringFieldEditor.VALIDATE_ON_KEY_STROKE, parent);
		addField(this.host);
		this.host.setEnabled(true, parent);
		this.host.setEmptyStringAllowed(false);

		this.port = new IntegerFieldEditor(Initializer.PORT, Messages.DebugServerPage_8, parent);
		addField(this.port);
		this.port.setEmptyStringAllowed(false);
		// Port 0 and negative numbers mark the editor invalid, which blocks OK and Apply through
		// the page's validity check.
		this.port.setValidRange(1, Integer.MAX_VALUE);
		this.port.setEnabled(true, parent);
		
		this.connectTimeout = new IntegerFieldEditor(Initializer.CONNECT_TIMEOUT, Messages.DebugServerPage_9, parent);
		addField(this.connectTimeout);
		this.connectTimeout.setEnabled(true, parent);

		this.readTimeout = new IntegerFieldEditor(Initializer.READ_TIMEOUT, Messages.DebugServerPage_10, parent);
		addField(this.readTimeout);
		
		Composite buttonArea = new Composite(parent, SWT.NONE);
		// The button row spans 3 grid columns and fills the width, so it sits on its own row below
		// the editors.
		buttonArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		buttonArea.setLayout(new FillLayout(SWT.HORIZONTAL));
		final Button clearUserData = new Button(buttonArea, SWT.PUSH | SWT.BORDER);
		clearUserData.setText(Messages.DebugServerPage_11);
		clearUserData.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ISecurePreferences prefs = Activator.getDefault().getCredentialsNode();
				// Every child node under the credentials node is removed, whatever host it belongs
				// to, not only the host shown on the page.
				for (String child : prefs.childrenNames()) {
					prefs.node(child).removeNode();
				}
				setMessage(Messages.CloudConnectorPropertyPage_0, WARNING);
			}
		});
		final Button testConnection = new Button(buttonArea, SWT.PUSH | SWT.BORDER);
		testConnection.setText(Messages.CloudConnectorPropertyPage_1);
		testConnection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CloudConnectorPropertyPage.this.setMessage(null);
				// The wait cursor is reset in the outer finally, so it returns even when building
				// the client or the check throws.
				CloudConnectorPropertyPage.this.getShell().setCursor(CloudConnectorPropertyPage.this.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
				try {
					String host = CloudConnectorPropertyPage.this.host.getStringValue();
					// The editors' current values are read, so the test checks what is typed on
					// the page even if it has not been applied yet.
					CloudConnectorRestClient.CCCredentials credentials = new CloudConnectorRestClient.CCCredentials(host);
					CloudConnector cc = null;
					try {
						cc = new CloudConnector(new URI((CloudConnectorPropertyPage.this.protocol.getBooleanValue() ? "https" : "http"), null, host, 
								CloudConnectorPropertyPage.this.port.getIntValue(), 
								"/ccdelegate/1.0/jaxrs/", 
								null, null), 
								CloudConnectorPropertyPage.this.connectTimeout.getIntValue(), 
								CloudConnectorPropertyPage.this.readTimeout.getIntValue(), 
								credentials);
						// The check counts as passed only if watchdog returns without throwing.
						// Any exception, including a bad URI, is logged as a warning and shown as
						// the error message.
						cc.watchdog();
						CloudConnectorPropertyPage.this.setMessage(Messages.CloudConnectorPropertyPage_2, INFORMATION);
					} catch (Exception ex) {
						Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "com.vd.cc-eclipse-client-rest", "Error while test Cloud-Connector connection", ex));
						CloudConnectorPropertyPage.this.setMessage(Messages.CloudConnectorPropertyPage_4, ERROR);
					} finally {
						try {
							if (cc != null) {
								// The client is closed whether the check passed or failed. An
								// IOException thrown by close does not replace the result message
								// already shown.
								cc.close();
							}
						} catch(IOException ex) {
						}
					}
				} finally {
					CloudConnectorPropertyPage.this.getShell().setCursor(null);
				}
			}
		});
		this.host.getTextControl(parent).addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Both buttons are enabled only while the host holds text. The test button copies
				// the clear button's state, so the two always change together.
				clearUserData.setEnabled(StringTools.isText(CloudConnectorPropertyPage.this.host.getStringValue()));
				testConnection.setEnabled(clearUserData.isEnabled());
			}
		});
		// The modify listener fires only on later edits, so the buttons' first state is set here
		// from the host value that was loaded.
		clearUserData.setEnabled(StringTools.isText(this.host.getStringValue()));
		testConnection.setEnabled(clearUserData.isEnabled());
		
		this.readTimeout.setEnabled(true, parent);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {
		this.workbench = workbench;
	}

	private static final Pattern IP = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
	/**
	 * Matches dot-separated labels that each start with a letter, end with a letter or digit and
	 * may hold hyphens inside: my-host.local matches, while 1host and host- do not.
	 */
	private static final Pattern HOST_NAME = Pattern.compile("^(([a-zA-Z]|[a-zA-Z][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z]|[A-Za-z][A-Za-z0-9\\-]*[A-Za-z0-9])$");
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Every change starts from the field editors' own validity with no message, so an earlier
		// host error or port warning goes away on the next change.
		checkState();
		setMessage(null);
		if (event.getProperty().equals(FieldEditor.VALUE)) {
			// checkState ran first, so the hostname error set below replaces the editors' own
			// validity result instead of being overwritten by it.
			if (event.getSource() == this.host) {
				if (!IP.matcher(this.host.getStringValue()).matches()
						&& !HOST_NAME.matcher(this.host.getStringValue()).matches()) {
					setValid(false);
					setErrorMessage(Messages.DebugServerPage_15);
				}
			} else if ((event.getSource() == this.protocol || event.getSource() == this.port) && this.port.isValid()) {
				// For example, https with port 8443 gives the first warning, and http with port
				// 443 gives the second. https on 443 and http on 80 give no warning.
				if (this.protocol.getBooleanValue() && this.port.getIntValue() != 443) {
					setMessage(Messages.CloudConnectorPropertyPage_6, WARNING);
				} else if (!this.protocol.getBooleanValue() && this.port.getIntValue() != 80) {
					setMessage(Messages.CloudConnectorPropertyPage_7, WARNING);
				}
			}
		}
		super.propertyChange(event);
	}
}
