package com.lanvovik.apa.cics.connection;

import com.ibm.cics.core.comm.IConnection;

/**
 * This interface defines the connection that extends the IConnection.
 */

public interface IApaConnection extends IConnection {

}
