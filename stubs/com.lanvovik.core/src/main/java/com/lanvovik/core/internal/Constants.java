/* Replacement for the core plug-in com.lanvovik.core: only what the APA CICS plug-in calls. */
package com.lanvovik.core.internal;

import java.text.DecimalFormat;

public class Constants {
	/** Plain digits, no grouping. */
	public DecimalFormat decfmt2 = new DecimalFormat("0");
}
