/* Replacement for the core plug-in com.lanvovik.core: only what the APA CICS plug-in calls. */
package com.lanvovik.core.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/** Stands for each of core's APA preference pages, so that the pages' tree shows in Window > Preferences. */
public class BlankPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	public void init(IWorkbench workbench) {
	}

	protected Control createContents(Composite parent) {
		return new Composite(parent, SWT.NONE);
	}
}
