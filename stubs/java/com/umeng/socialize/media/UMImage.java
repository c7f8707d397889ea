package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for the Umeng share SDK's image (com.umeng.socialize.media.UMImage), which no registry serves:
 * the picture that goes with a share, by its address.
 */
public class UMImage {

    public UMImage(Context context, String url) {
    }
}
