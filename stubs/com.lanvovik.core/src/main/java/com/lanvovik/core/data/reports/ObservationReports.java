/* Replacement for the core plug-in com.lanvovik.core: only what the APA CICS plug-in calls. */
package com.lanvovik.core.data.reports;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.eclipse.core.runtime.IProgressMonitor;

import com.lanvovik.core.CorePlugin;

public class ObservationReports {

	/** Closes each open observation report whose name matches pattern, where * stands for any text. */
	public void runCloseObsReports(String pattern, IProgressMonitor monitor) {
		CorePlugin core = CorePlugin.getDefault();
		for (String report : core.session.obsReports) {
			if (report.matches(pattern.replace("*", ".*"))) {
				core.connectionextension.zosWrite(("CLOSE " + report + "\n").getBytes(UTF_8), monitor);
				core.connectionextension.zosRead(monitor);
				if (core.session.getDoCmdRespRc() == 0) {
					core.session.obsReports.remove(report);
				}
				monitor.worked(1);
			}
		}
	}
}
