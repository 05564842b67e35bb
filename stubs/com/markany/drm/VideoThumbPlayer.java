// Stand-in for the DRM SDK's thumbnail proxy (a licence check that can't be had here): it always refuses.
package com.markany.drm;

/**
 * getPath answers null, so every file is taken as not DRM-protected and the app's own fallbacks run.
 */
public class VideoThumbPlayer {

    public VideoThumbPlayer() {
    }

    /** Always refuses: null. */
    public String getPath(String path, boolean isHttp) {
        return null;
    }

    public void destroy() {
    }
}
