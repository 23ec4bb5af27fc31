/*
 * Exception whose message can come either from plain text or from a string resource. The resource
 * constructors resolve the text through HyperionApplication.getResourceString and keep the id for
 * getDetailMessage.
 */
package com.belnonia.hyperion;

import android.support.annotation.StringRes;

public class HyperionException extends Exception {

    /**
     * 0 marks a message given as text or taken from the cause rather than from a resource id.
     */
    private final int mDetailMessage;

    public HyperionException(String detailMessage, Throwable throwable) {

        super(detailMessage, throwable);

        mDetailMessage = 0;
    }

    public HyperionException(String detailMessage) {

        super(detailMessage);

        mDetailMessage = 0;
    }

    public HyperionException(Throwable throwable) {

        super(throwable);

        mDetailMessage = 0;
    }

    public HyperionException(@StringRes int detailMessage) {
        super(HyperionApplication.getResourceString(detailMessage));

        mDetailMessage = detailMessage;
    }

    public HyperionException(@StringRes int detailMessage, Throwable throwable) {
        super(HyperionApplication.getResourceString(detailMessage), throwable);

        mDetailMessage = detailMessage;
    }

    @StringRes
    public int getDetailMessage() {
        return mDetailMessage;
    }
}
