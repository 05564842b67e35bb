// Stand-in for the DRM SDK's play proxy (a licence check that can't be had here): it always refuses.
package com.markany.drm;

/**
 * getPath answers null, the SDK's refusal, so VideoPluginManager falls back to the path it was
 * given, as written.
 */
public class VideoPlayer {

    public VideoPlayer() {
    }

    /** Always refuses: null. */
    public String getPath(String path, boolean isHttp) {
        return null;
    }

    public void destroy() {
    }
}
