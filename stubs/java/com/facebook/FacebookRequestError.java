// Stand-in for the Facebook SDK 3 error a Graph request answers with.
package com.facebook;

public class FacebookRequestError {
	final String message;

	FacebookRequestError(String message) {
		this.message = message;
	}
}
