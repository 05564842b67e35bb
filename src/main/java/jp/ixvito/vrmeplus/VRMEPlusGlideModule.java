/*
 * Extends AppGlideModule without overriding anything, so Glide's defaults apply.
 */
package jp.ixvito.vrmeplus;

import com.bumptech.glide.module.AppGlideModule;

public class VRMEPlusGlideModule extends AppGlideModule {
}
