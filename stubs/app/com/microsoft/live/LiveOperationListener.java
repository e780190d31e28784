// Stand-in for the Windows Live sign-in service: hears a call's answer.
package com.microsoft.live;

public interface LiveOperationListener {

	void onComplete(LiveOperation operation);

	void onError(LiveOperationException exception, LiveOperation operation);
}
