/*
 * Lifecycle contract for an ad source: check prerequisites, create its view, then start, resume,
 * pause and destroy it.
 */
package com.belnonia.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public interface AdProvider {
	void verifyPrerequisites(@NonNull Activity activity, int verifyRequestCode);
	@Nullable
	View create(@NonNull Activity activity);
	void start();
	void resume();
	void pause();
	void destroy();
}
