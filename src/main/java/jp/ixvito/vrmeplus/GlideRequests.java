/*
 * Specialises Glide's RequestManager so that every request it starts is a GlideRequest, letting
 * callers chain app-level options without casting. as is the one factory that builds new
 * GlideRequest objects. The asX, load and download overrides call the superclass and downcast its
 * result, and those casts hold because the superclass builds its requests through as.
 * setRequestOptions makes sure any stored default options are a GlideOptions.
 */
package jp.ixvito.vrmeplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {
	public GlideRequests(
			@NonNull Glide glide,
			@NonNull Lifecycle lifecycle,
			@NonNull RequestManagerTreeNode treeNode,
			@NonNull Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@NonNull
	@CheckResult
	@Override
	public <ResourceType> GlideRequest<ResourceType> as(
			@NonNull Class<ResourceType> resourceClass) {
		// Builds every typed request. The superclass routes its asBitmap, asDrawable, asGif,
		// asFile and load paths through this method, so the downcasts in the other overrides
		// succeed.
		return new GlideRequest<>(glide, this, resourceClass, context);
	}

	@NonNull
	@Override
	public GlideRequests applyDefaultRequestOptions(
			@NonNull RequestOptions requestOptions
	) {
		// Narrows the return type so chained calls stay on GlideRequests; the superclass ends up
		// calling setRequestOptions below.
		return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
	}

	@NonNull
	@Override
	public GlideRequests setDefaultRequestOptions(
			@NonNull RequestOptions requestOptions
	) {
		return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
	}

	@CheckResult
	@NonNull
	@Override
	public GlideRequest<Bitmap> asBitmap() {
		// Bitmap-decoding request built by the superclass through as.
		return (GlideRequest<Bitmap>) super.asBitmap();
	}

	@CheckResult
	@NonNull
	@Override
	public GlideRequest<GifDrawable> asGif() {
		return (GlideRequest<GifDrawable>) super.asGif();
	}

	@CheckResult
	@NonNull
	@Override
	public GlideRequest<Drawable> asDrawable() {
		return (GlideRequest<Drawable>) super.asDrawable();
	}

	@SuppressWarnings("unchecked")
	@CheckResult
	@NonNull
	@Override
	public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
		// Like every load overload here, this produces a Drawable request for the given model;
		// only the static return type changes.
		return (GlideRequest<Drawable>) super.load(bitmap);
	}

	@SuppressWarnings("unchecked")
	@CheckResult
	@NonNull
	@Override
	public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
		return (GlideRequest<Drawable>) super.load(drawable);
	}

	@SuppressWarnings("unchecked")
	@CheckResult
	@NonNull
	@Override
	public GlideRequest<Drawable> load(@Nullable String string) {
		return (GlideRequest<Drawable>) super.load(string);
	}

	@SuppressWarnings("unchecked")
	@CheckResult
	@NonNull
	@Override
	public GlideRequest<Drawable> load(@Nullable Uri uri) {
		return (GlideRequest<Drawable>) super.load(uri);
	}

	@SuppressWarnings("unchecked")
	@CheckResult
	@NonNull
	@Override
	public GlideRequest<Drawable> load(@Nullable File file) {
		return (GlideRequest<Drawable>) super.load(file);
	}

	@SuppressWarnings("unchecked")
	@CheckResult
	@NonNull
	@Override
	public GlideRequest<Drawable> load(@Nullable Integer
			resourceId) {
		return (GlideRequest<Drawable>) super.load(resourceId);
	}

	@SuppressWarnings("unchecked")
	@CheckResult
	@Override
	@Deprecated
	public GlideRequest<Drawable> load(@Nullable URL url) {
		// Mirrors the superclass's deprecated URL overload so it also returns a GlideRequest.
		return (GlideRequest<Drawable>) super.load(url);
	}

	@SuppressWarnings("unchecked")
	@CheckResult
	@NonNull
	@Override
	public GlideRequest<Drawable> load(@Nullable byte[] model) {
		return (GlideRequest<Drawable>) super.load(model);
	}

	@SuppressWarnings("unchecked")
	@CheckResult
	@NonNull
	@Override
	public GlideRequest<Drawable> load(@Nullable Object model) {
		// Catch-all overload for model types that have no typed overload.
		return (GlideRequest<Drawable>) super.load(model);
	}

	@CheckResult
	@NonNull
	@Override
	public GlideRequest<File> downloadOnly() {
		// Returns a File request for the caller to load a model into.
		return (GlideRequest<File>) super.downloadOnly();
	}

	@CheckResult
	@NonNull
	@Override
	public GlideRequest<File> download(@Nullable Object model) {
		return (GlideRequest<File>) super.download(model);
	}

	@CheckResult
	@NonNull
	@Override
	public GlideRequest<File> asFile() {
		return (GlideRequest<File>) super.asFile();
	}

	// GlideOptions 以外のオプションは GlideOptions に変換して設定する
	@Override
	protected void setRequestOptions(@NonNull RequestOptions toSet) {
		// Options that are already GlideOptions are stored as they are. Any other RequestOptions,
		// such as those from applyDefaultRequestOptions or setDefaultRequestOptions, are copied
		// into a new GlideOptions through apply, so the stored defaults always have the app's
		// options type.
		if (toSet instanceof GlideOptions) {
			super.setRequestOptions(toSet);
		} else {
			super.setRequestOptions(new GlideOptions().apply(toSet));
		}
	}
}
