/*
 * Carries an ad event's numeric type and optional extra values; the one-argument constructor
 * leaves the values null.
 */
package com.lorvino.comm.listener;

public class ADEvent {
    private int mType;
    private Object[] mParams;

    public ADEvent(int type) {
        this(type, null);
    }

    public ADEvent(int type, Object[] params) {
        mType = type;
        mParams = params;
    }

    public int getType() {
        return mType;
    }

    public Object[] getParams() {
        return mParams;
    }
}
