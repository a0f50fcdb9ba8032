/* Replacement for the core plug-in com.lanvovik.core: only what the APA CICS plug-in calls. */
package com.lanvovik.core.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class PreferencesUtilities {
	private final Shell shell;

	public PreferencesUtilities(Shell shell) {
		this.shell = shell;
	}

	/** Asks for a keystore file, starting at current; the chosen path, or current when cancelled. */
	public String getKeystoreFile(String current) {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setFileName(current);
		String chosen = dialog.open();
		return chosen == null ? current : chosen;
	}
}
