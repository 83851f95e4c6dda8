/*
 * Pairs a byte error code with a description, both fixed at construction; inside this package, the
 * simple name Error means this class, not java.lang.Error.
 */
package com.valvifen.alberio.cfx.data;

public class Error {
    private String mDescription;
    private byte mErrorCode;

    public byte getErrorCode() {
        return mErrorCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public Error( byte errorCode,String description) {
        this.mErrorCode = errorCode;
        this.mDescription = description;
    }
}
