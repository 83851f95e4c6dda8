/*
 * A checked exception type whose four constructors forward an optional message and cause to
 * Exception; toString returns the inherited form unchanged.
 */
package com.valvifen.alberio.cfx.tcp;

public class CfxProtocolException extends Exception {

    public CfxProtocolException() {
    }

    public CfxProtocolException(String message) {
        super(message);
    }

    public CfxProtocolException(String message, Throwable cause) {
        super(message, cause);
    }

    public CfxProtocolException(Throwable cause) {
        super(cause);
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
