package com.transsion.http.impl;

import android.graphics.Bitmap;

/**
 * Stand-in for the maker's http library: the answer to an image request, on the main thread.
 */
public abstract class BitmapCallback {

    public abstract void onSuccess(int statusCode, Bitmap data);

    public abstract void onFailure(int statusCode, Bitmap data, Throwable throwable);
}
