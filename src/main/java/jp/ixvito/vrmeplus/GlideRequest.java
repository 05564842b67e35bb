/*
 * Wraps Glide's RequestBuilder so that placeholder and error take a drawable resource id. Each one
 * wraps the id in a fresh RequestOptions, merges it into this builder through apply, and returns
 * this same builder, so calls chain.
 */
package jp.ixvito.vrmeplus;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/**
 * The builder GlideRequests hands out, with the options its callers chain.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

	/**
	 * The constructor is package-private, so only classes in this package can create a builder.
	 */
	GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
			@NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@NonNull
	@CheckResult
	public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
		apply(new RequestOptions().placeholder(resourceId));
		return this;
	}

	@NonNull
	@CheckResult
	public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
		apply(new RequestOptions().error(resourceId));
		return this;
	}
}
