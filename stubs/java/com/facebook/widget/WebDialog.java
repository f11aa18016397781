// Stand-in for the Facebook SDK 3 web dialog, feed kind only: once shown, the signed-in local user
// posts the story at once (logged under "FacebookStandIn") and the dialog closes, completing with a
// new post id; without an open session it completes with an error.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters);
		}
	}

	private final Session session;
	private final Bundle parameters;
	private OnCompleteListener listener;

	private WebDialog(Context context, Session session, Bundle parameters) {
		super(context);
		this.session = session;
		this.parameters = parameters;
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	public void show() {
		super.show();
		new Handler(Looper.getMainLooper()).post(() -> {
			dismiss();
			Bundle values = new Bundle();
			FacebookException error = null;
			if (session != null && session.isOpened()) {
				values.putString("post_id", UUID.randomUUID().toString());
				Log.d("FacebookStandIn", "feed " + parameters);
			} else error = new FacebookException("no open session");
			if (listener != null) listener.onComplete(values, error);
		});
	}
}
