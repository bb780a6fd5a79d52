/*
 * Reuses PGBridge as it is, passing both connections straight to its constructor.
 */
package com.drararix.dbhandler.sqlserver;

import com.drararix.common.IMTKConnection;

public class EDBBridge extends PGBridge {

    public EDBBridge(IMTKConnection srcConn, IMTKConnection targetConn) {

    	super(srcConn,targetConn);
    }
}
