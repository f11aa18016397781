// Stand-in for the Facebook SDK 3 Graph response: an error, or what the request answered.
package com.facebook;

public class Response {
	private final FacebookRequestError error;
	final Object answer;

	Response(FacebookRequestError error, Object answer) {
		this.error = error;
		this.answer = answer;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
