// Stand-in for the Facebook SDK 3 session: opening signs in the local user at once, granting the
// permissions asked for; state changes reach the callback on the main looper. An opened session's
// token and permissions stay cached in the app's preferences until it is closed and cleared: a new
// session loads them (CREATED_TOKEN_LOADED) and opens with them. No session state is saved, so
// there is never one to restore.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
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

	/** Without login UI, only a session with a cached token opens. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		if (!allowLoginUI && session.state != SessionState.CREATED_TOKEN_LOADED) return null;
		setActiveSession(session);
		session.openForPublish(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	private SessionState state = SessionState.CREATED;
	private StatusCallback callback;
	private String accessToken;
	private List<String> permissions = Collections.emptyList();
	private final SharedPreferences cache;

	public Session(Context context) {
		cache = context.getSharedPreferences("com.facebook.TokenCache", Context.MODE_PRIVATE);
		accessToken = cache.getString("token", null);
		if (accessToken == null) return;
		permissions = Arrays.asList(TextUtils.split(cache.getString("permissions", ""), ","));
		state = SessionState.CREATED_TOKEN_LOADED;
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
			if (accessToken == null) {
				accessToken = UUID.randomUUID().toString();
				permissions = asked;
			}
			cache.edit().putString("token", accessToken).putString("permissions", TextUtils.join(",", permissions)).apply();
			change(SessionState.OPENED, null);
		});
	}

	/** Closing a session that never opened fails its login. */
	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions = Collections.emptyList();
		cache.edit().clear().apply();
		if (isOpened()) change(SessionState.CLOSED, null);
		else if (!isClosed()) change(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("login closed"));
	}

	private void change(final SessionState newState, final Exception exception) {
		state = newState;
		final StatusCallback to = callback;
		if (to != null) new Handler(Looper.getMainLooper()).post(() -> to.call(this, newState, exception));
	}
}
