// Stand-in for the Facebook SDK 3 exception for an operation the user or the app cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
