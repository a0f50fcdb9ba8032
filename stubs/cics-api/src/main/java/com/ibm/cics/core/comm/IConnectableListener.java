/* Stand-in for the CICS Explorer API (not the real product): only what the APA plug-in and its example call. */
package com.ibm.cics.core.comm;

public interface IConnectableListener {
}
