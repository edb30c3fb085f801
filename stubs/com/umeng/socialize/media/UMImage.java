/*
 * Stand-in for Umeng share's UMImage (com.umeng.socialize, not served): an image by its URL.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
