/*
 * Opens the plug-in's preference dialog on the CloudConnectorPropertyPage before each test and
 * closes it after. It drives the page as a user would: it finds Text fields and buttons by walking
 * the widget tree, types by setting text and firing KeyUp, and clicks by firing Selection. Fields
 * go by tree order: 0 shows the bundle version, 1 the host, 2 the port, and 3 and 4 the timeouts.
 * The connection tests need a server on localhost at CC_PORT that accepts CC_USER and CC_PASSWORD.
 * They must run on the UI thread, since reset uses Display.getCurrent.
 */
package com.vd.cc.eclipse.client.rest.preferences;

import static org.junit.jupiter.api.Assertions.*;

import com.vd.cc.eclipse.client.rest.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.help.HelpSystem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the page as a user does, against the server stand-in that ./build starts.
 */
class CloudConnectorPropertyPageTest {
	/**
	 * An unset variable gives null here.
	 */
	private static final String PORT = System.getenv("CC_PORT"), USER = System.getenv("CC_USER"), PASSWORD = System.getenv("CC_PASSWORD");
	/**
	 * Indexes into the page's Text fields in widget-tree order.
	 */
	private static final int HOST = 1, PORT_FIELD = 2;
	private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	private PreferenceDialog dialog;
	private CloudConnectorPropertyPage page;

	@BeforeEach
	void reset() {
		// Only these five keys are reset; stored credentials carry over between tests.
		for (String key : new String[] {Initializer.PROTOCOL, Initializer.HOST, Initializer.PORT, Initializer.CONNECT_TIMEOUT, Initializer.READ_TIMEOUT}) {
			store.setToDefault(key);
		}
		// An exception in a listener fails the test instead of going to the log.
		Display.getCurrent().setRuntimeExceptionHandler(e -> {
			throw e;
		});
		openPage();
	}

	private void openPage() {
		dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.vd.cc-eclipse-client-rest.preferences", null, null);
		// Not blocking lets the test go on while the dialog is open.
		dialog.setBlockOnOpen(false);
		dialog.open();
		page = (CloudConnectorPropertyPage) dialog.getSelectedPage();
	}

	@AfterEach
	void close() {
		dialog.close();
	}

	@Test
	void showsTheDefaultsRestoresThemAndHasHelp() {
		// Field order: bundle version, host, port 443 with HTTPS checked, then the connect and
		// read timeouts.
		List<String> defaults = List.of(Activator.getDefault().getBundle().getVersion().toString(), "connector.service.example", "443", "10000", "30000");
		assertEquals(defaults, values());
		assertTrue(button(Messages.DebugServerPage_2).getSelection());
		type(HOST, "cc.example.org");
		type(PORT_FIELD, "8443");
		// Restore Defaults is found by JFace's own label for it.
		click(button(JFaceResources.getString("defaults")));
		assertEquals(defaults, values());
		// The page's control must carry a help context id that the help system resolves.
		assertNotNull(HelpSystem.getContext((String) page.getControl().getData("org.eclipse.ui.help")));
	}

	@Test
	void savesTheSettings() {
		useHttp();
		// Field 0 keeps its shown value; only fields 1 to 4 are typed.
		List<String> edited = List.of(values().get(0), "cc.example.org", "8080", "5000", "6000");
		for (int field = 1; field < 5; field++) {
			type(field, edited.get(field));
		}
		// OK writes to the store, and reopening shows the values are read back.
		click(ok(dialog.getShell()));
		assertFalse(store.getBoolean(Initializer.PROTOCOL));
		assertEquals("cc.example.org", store.getString(Initializer.HOST));
		assertEquals(List.of(8080, 5000, 6000), List.of(store.getInt(Initializer.PORT), store.getInt(Initializer.CONNECT_TIMEOUT), store.getInt(Initializer.READ_TIMEOUT)));
		openPage();
		assertEquals(edited, values());
		assertFalse(button(Messages.DebugServerPage_2).getSelection());
	}

	@Test
	void checksTheHost() {
		// Each wrong host must make the page invalid with the same error, and each valid one must
		// clear it.
		for (String wrong : new String[] {"bad_host", "1x.example", ""}) {
			type(HOST, wrong);
			assertFalse(page.isValid(), wrong);
			assertEquals(Messages.DebugServerPage_15, page.getErrorMessage());
		}
		for (String right : new String[] {"127.0.0.1", "cc.example.org"}) {
			type(HOST, right);
			assertTrue(page.isValid(), right);
			assertNull(page.getErrorMessage());
		}
	}

	@Test
	void checksThePort() {
		// 8443 with HTTPS gives one message and, after the switch to HTTP, another; 80 with HTTP
		// gives none.
		type(PORT_FIELD, "8443");
		assertEquals(Messages.CloudConnectorPropertyPage_6, page.getMessage());
		useHttp();
		assertEquals(Messages.CloudConnectorPropertyPage_7, page.getMessage());
		type(PORT_FIELD, "80");
		assertNull(page.getMessage());
		assertTrue(page.isValid());
		// Zero, non-digits and an empty port each make the page invalid.
		for (String wrong : new String[] {"0", "8x", ""}) {
			type(PORT_FIELD, wrong);
			assertFalse(page.isValid(), wrong);
		}
	}

	@Test
	void enablesTheButtonsOnlyWithAHost() {
		// A host of only white space counts as no host.
		type(HOST, " ");
		assertFalse(button(Messages.DebugServerPage_11).isEnabled());
		assertFalse(button(Messages.CloudConnectorPropertyPage_1).isEnabled());
		type(HOST, "localhost");
		assertTrue(button(Messages.DebugServerPage_11).isEnabled());
		assertTrue(button(Messages.CloudConnectorPropertyPage_1).isEnabled());
	}

	@Test
	void testsTheConnectionWithTheStoredCredentials() throws Exception {
		List<IStatus> logged = new ArrayList<>();
		// Collects every status the plug-in logs, so the failure's warning can be checked.
		Activator.getDefault().getLog().addLogListener((status, plugin) -> logged.add(status));
		store("localhost", USER, PASSWORD);
		assertEquals(Messages.CloudConnectorPropertyPage_2, testConnection(PORT));
		// A refused password gives the same message as an unreachable port.
		store("localhost", USER, "wrong");
		assertEquals(Messages.CloudConnectorPropertyPage_4, testConnection(PORT));
		// Cleared so that the first entry is the one logged for port 1.
		logged.clear();
		// Nothing is expected to listen on port 1; the failure must be logged as a warning under
		// the plug-in's id.
		assertEquals(Messages.CloudConnectorPropertyPage_4, testConnection("1"));
		assertEquals(IStatus.WARNING, logged.get(0).getSeverity());
		assertEquals("com.vd.cc-eclipse-client-rest", logged.get(0).getPlugin());
	}

	@Test
	void clearsTheUserDataAndAsksForCredentialsAgain() throws Exception {
		store("localhost", "old", "old");
		store("cc.example.org", "other", "other");
		// Clearing must remove every host's node, not only the current host's.
		click(button(Messages.DebugServerPage_11));
		assertEquals(0, Activator.getDefault().getCredentialsNode().childrenNames().length);
		assertEquals(Messages.CloudConnectorPropertyPage_0, page.getMessage());
		// testConnection opens the credentials dialog, whose event loop runs this timer after 100
		// ms; it fills the two fields of the shell titled for localhost and presses its OK.
		Display.getCurrent().timerExec(100, () -> {
			Shell asking = List.of(Display.getCurrent().getShells()).stream().filter(shell -> shell.getText().equals(NLS.bind(Messages.CloudConnectorRestClient_0, "localhost"))).findFirst().get();
			List<Text> fields = find(asking, Text.class);
			fields.get(0).setText(USER);
			fields.get(1).setText(PASSWORD);
			click(ok(asking));
		});
		assertEquals(Messages.CloudConnectorPropertyPage_2, testConnection(PORT));
		ISecurePreferences stored = Activator.getDefault().getCredentialsNode().node("localhost");
		assertEquals(USER, stored.get("user", null));
		assertEquals(PASSWORD, stored.get("password", null));
	}

	/**
	 * Points the page at localhost over HTTP on the given port and presses the test button; the
	 * page's message is the result.
	 */
	private String testConnection(String port) {
		type(HOST, "localhost");
		useHttp();
		type(PORT_FIELD, port);
		click(button(Messages.CloudConnectorPropertyPage_1));
		return page.getMessage();
	}

	/**
	 * Not flushed, which is enough for the authenticator in this session; the password is
	 * encrypted as the client does it.
	 */
	private static void store(String host, String user, String password) throws Exception {
		ISecurePreferences node = Activator.getDefault().getCredentialsNode().node(host);
		node.put("user", user, false);
		node.put("password", password, true);
	}

	private List<String> values() {
		return find((Composite) page.getControl(), Text.class).stream().map(Text::getText).toList();
	}

	private void type(int field, String value) {
		Text text = find((Composite) page.getControl(), Text.class).get(field);
		text.setText(value);
		// setText sends no KeyUp, so one is fired for the listeners that react to typing.
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	private void useHttp() {
		// Unchecked first because firing Selection does not change the state; the event then lets
		// the page react to HTTP.
		button(Messages.DebugServerPage_2).setSelection(false);
		click(button(Messages.DebugServerPage_2));
	}

	private Button button(String label) {
		// Mnemonic ampersands are dropped on both sides before comparing; no match throws
		// NoSuchElementException.
		return find(dialog.getShell(), Button.class).stream().filter(b -> b.getText().replace("&", "").equals(label.replace("&", ""))).findFirst().get();
	}

	private static Button ok(Shell shell) {
		// JFace dialogs set each button's data to its id, so OK is found whatever its label.
		return find(shell, Button.class).stream().filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).findFirst().get();
	}

	private static void click(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Depth first: each control comes before its descendants, and siblings keep getChildren order.
	 */
	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}
}
