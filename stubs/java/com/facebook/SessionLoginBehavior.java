// Stand-in for the Facebook SDK 3 login behaviour; the local sign-in here has no app to skip.
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
