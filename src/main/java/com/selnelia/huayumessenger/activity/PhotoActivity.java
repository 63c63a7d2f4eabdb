package com.selnelia.huayumessenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Takes a photo with the camera into Pictures/HuayuMessengerApp/ and opens the composer with it.
 */
public class PhotoActivity extends Activity {

    private static final int CAMERA_PICTURE = 100;

    private static final String PHOTO_PATH = "photoPath";

    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString(PHOTO_PATH);
            return;
        }

        File photoDirectory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "HuayuMessengerApp");
        photoDirectory.mkdirs();
        File photo = new File(photoDirectory, "photo_" + System.currentTimeMillis() + ".jpg");
        photoPath = photo.getAbsolutePath();

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        startActivityForResult(cameraIntent, CAMERA_PICTURE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PHOTO_PATH, photoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_PICTURE && resultCode == RESULT_OK) {
            InboxImageMsgContactActivity.openChosenPicture(this, photoPath);
        }
        finish();
    }
}
