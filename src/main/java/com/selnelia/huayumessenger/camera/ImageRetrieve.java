package com.selnelia.huayumessenger.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

public class ImageRetrieve {

    /**
     * The bitmap of a "file://" picture, or null when none was chosen or it can't be read.
     */
    public static Bitmap getBitmap(String imageUri, int viewId) {
        if (TextUtils.isEmpty(imageUri)) {
            return null;
        }
        return BitmapFactory.decodeFile(Uri.parse(imageUri).getPath());
    }
}
