/*
 * Supplies HTTP credentials for one host through java.net.Authenticator. getPasswordAuthentication
 * reads the user and password from the host's child of the plug-in's secure-storage node. Where no
 * user is stored, it first shows a dialog on the UI thread, stores the answer with only the
 * password encrypted, and flushes it. Cancel gives null, and so does a storage failure, which is
 * also logged as a warning. The plug-in must have started, since the node comes through
 * Activator.getDefault().
 */
package com.vd.cc.eclipse.client.rest;

import com.vd.cc.eclipse.client.rest.preferences.Messages;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The plug-in's side of the Cloud Connector REST client.
 */
public class CloudConnectorRestClient {
	private static final String USER = "user";
	private static final String PASSWORD = "password";

	/**
	 * Answers the server's challenge with the credentials stored for one host, below
	 * {@link Activator#getCredentialsNode()}. Where none are stored, it asks the user once and
	 * stores the answer there.
	 */
	public static class CCCredentials extends Authenticator {
		private final String host;

		public CCCredentials(String host) {
			this.host = host;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			ISecurePreferences node = Activator.getDefault().getCredentialsNode().node(this.host);
			try {
				// Only a missing user brings up the dialog; a stored user with no password gets an
				// empty password instead.
				if (node.get(USER, null) == null) {
					String[] answer = ask();
					if (answer == null) {
						return null;
					}
					node.put(USER, answer[0], false);
					// The third argument encrypts the password, while the user name is stored
					// unencrypted.
					node.put(PASSWORD, answer[1], true);
					// Writes the node to persistent storage; an IOException from this is logged
					// like a read failure.
					node.flush();
				}
				return new PasswordAuthentication(node.get(USER, null), node.get(PASSWORD, "").toCharArray());
			} catch (StorageException | IOException ex) {
				Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "com.vd.cc-eclipse-client-rest", "Error while reading the Cloud-Connector credentials", ex));
				return null;
			}
		}

		/**
		 * @return the user name and password that the user gives for the host, or null on Cancel
		 */
		private String[] ask() {
			// Carries the answer out of the lambda; answer[0] stays null unless OK is pressed,
			// which tells Cancel or closing apart from an answer.
			final String[] answer = new String[2];
			final Display display = Display.getDefault();
			// syncExec runs the dialog on the UI thread and blocks the calling thread until it is
			// done; on the UI thread itself it runs at once.
			display.syncExec(() -> {
				Dialog dialog = new Dialog(display.getActiveShell()) {
					private Text user = null;
					private Text password = null;

					@Override
					protected void configureShell(Shell shell) {
						super.configureShell(shell);
						shell.setText(NLS.bind(Messages.CloudConnectorRestClient_0, CCCredentials.this.host));
					}

					@Override
					protected Control createDialogArea(Composite parent) {
						Composite area = (Composite) super.createDialogArea(parent);
						((GridLayout) area.getLayout()).numColumns = 2;
						new Label(area, SWT.NONE).setText(Messages.CloudConnectorRestClient_1);
						this.user = new Text(area, SWT.BORDER);
						this.user.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
						new Label(area, SWT.NONE).setText(Messages.CloudConnectorRestClient_2);
						this.password = new Text(area, SWT.BORDER | SWT.PASSWORD);
						this.password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
						return area;
					}

					@Override
					protected void okPressed() {
						// Read before super.okPressed, which closes the dialog and disposes these
						// widgets.
						answer[0] = this.user.getText();
						answer[1] = this.password.getText();
						super.okPressed();
					}
				};
				// A JFace Dialog blocks on open by default, so the answer is set once this
				// returns.
				dialog.open();
			});
			return answer[0] == null ? null : answer;
		}
	}
}
