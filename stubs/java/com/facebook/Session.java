// Stand-in for the Facebook SDK 3 session: opening signs in the local user at once, granting the
// permissions asked for; state changes reach the callback on the main looper. No token is cached
// or saved, so there is never one to open from or to restore.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = Collections.emptyList();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	private static Session active;

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static Session openActiveSessionFromCache(Context context) {
		return null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI) return null;
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForPublish(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	private SessionState state = SessionState.CREATED;
	private StatusCallback callback;
	private String accessToken;
	private List<String> permissions = Collections.emptyList();

	public Session(Context context) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void openForPublish(OpenRequest request) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED)
			throw new UnsupportedOperationException("Session: already opened or closed");
		callback = request.callback;
		final List<String> asked = new ArrayList<>(request.permissions);
		change(SessionState.OPENING, null);
		new Handler(Looper.getMainLooper()).post(() -> {
			// A session closed while opening stays closed.
			if (state != SessionState.OPENING) return;
			accessToken = UUID.randomUUID().toString();
			permissions = asked;
			change(SessionState.OPENED, null);
		});
	}

	/** Closing a session that never opened fails its login. */
	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions = Collections.emptyList();
		if (isOpened()) change(SessionState.CLOSED, null);
		else if (!isClosed()) change(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("login closed"));
	}

	private void change(final SessionState newState, final Exception exception) {
		state = newState;
		final StatusCallback to = callback;
		if (to != null) new Handler(Looper.getMainLooper()).post(() -> to.call(this, newState, exception));
	}
}
