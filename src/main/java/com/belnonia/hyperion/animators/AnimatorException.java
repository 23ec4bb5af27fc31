/*
 * Exception raised by animators, carrying a message and optionally the cause.
 */
package com.belnonia.hyperion.animators;

import com.belnonia.hyperion.HyperionException;

public class AnimatorException extends HyperionException
{
	public AnimatorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AnimatorException(String detailMessage) {
		super(detailMessage);
	}

	private static final long serialVersionUID = 1;
}
