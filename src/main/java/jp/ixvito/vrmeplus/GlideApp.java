package jp.ixvito.vrmeplus;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.manager.RequestManagerRetriever;

/**
 * Entry point for image loads: hands back GlideRequests made through Glide's own
 * RequestManagerRetriever, so each load follows the lifecycle of the screen it is made for.
 */
public final class GlideApp {

	private static final RequestManagerRetriever RETRIEVER = new RequestManagerRetriever(GlideRequests::new);

	private GlideApp() {
	}

	@NonNull
	public static GlideRequests with(@NonNull FragmentActivity activity) {
		return (GlideRequests) RETRIEVER.get(activity);
	}
}
