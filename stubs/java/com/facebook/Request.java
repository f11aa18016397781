// Stand-in for the Facebook SDK 3 Graph request, served in memory: "me" answers the local user the
// session signed in, "me/friends" the friends a test added, any other path (a post) nothing.
// Every request sent is logged under "FacebookStandIn"; one without an open session answers with
// an error. Answers reach the callback on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private static final class User implements GraphUser {
		private final String id, name;

		User(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	private static final GraphUser LOCAL_USER = new User("1001", "Local User");
	private static final List<GraphUser> friends = new ArrayList<>();

	/** For tests only: the local user gains a friend. */
	public static void addFriend(String id, String name) {
		friends.add(new User(id, name));
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod method;
	private Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod method) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.method = method;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		Request request = new Request(session, "me", null, HttpMethod.GET);
		request.callback = response -> callback.onCompleted((GraphUser) response.answer, response);
		return request;
	}

	@SuppressWarnings("unchecked")
	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		Request request = new Request(session, "me/friends", null, HttpMethod.GET);
		request.callback = response -> callback.onCompleted((List<GraphUser>) response.answer, response);
		return request;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void executeAsync() {
		Log.d("FacebookStandIn", method + " " + graphPath + (parameters == null ? "" : " " + parameters));
		new Handler(Looper.getMainLooper()).post(() -> {
			Response response;
			if (session == null || !session.isOpened())
				response = new Response(new FacebookRequestError("no open session"), null);
			else if (graphPath.equals("me"))
				response = new Response(null, LOCAL_USER);
			else if (graphPath.equals("me/friends"))
				response = new Response(null, new ArrayList<>(friends));
			else
				response = new Response(null, null);
			if (callback != null) callback.onCompleted(response);
		});
	}
}
