/*
 * Loads the image behind the intent's data Uri into a CropImageView. When the save button is
 * tapped, it writes the crop as a PNG into the images folder, returns that file's Uri with
 * RESULT_OK and closes. Without data the screen closes at once, and a failed save keeps it open
 * with a toast.
 */
package com.fenrito.filehandler.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenrito.filehandler.R;
import com.fenrito.filehandler.preferences.StoragePaths;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the image given as the intent's data and saves the crop as a PNG under
 * StoragePaths.imagesDir; the result's data is the saved file.
 */
public class CropperActivity extends BaseActivity {

    @BindView(R.id.cropImageView)
    CropImageView mCropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropper);
        ButterKnife.bind(this);
        Uri uri = getIntent().getData();
        // No data means nothing to crop, so the screen closes before touching the view.
        if (uri == null) {
            finish();
            return;
        }
        setupToolbar(true, uri.getLastPathSegment());
        try {
            // The Uri is opened through the ContentResolver. FileNotFoundException is an
            // IOException, so a missing file is only logged and the view stays empty.
            InputStream in = getContentResolver().openInputStream(uri);
            mCropImageView.setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        findViewById(R.id.crop_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
    }

    private void saveCrop() {
        Bitmap cropped = mCropImageView.getCroppedImage();
        // Null when the view holds no image, as after a failed load; the tap then does nothing.
        if (cropped == null) {
            return;
        }
        File dir = new File(StoragePaths.imagesDir);
        // mkdirs returns false when the folder already exists, so its result is not checked.
        dir.mkdirs();
        // The current time in milliseconds keeps successive crops from overwriting each other.
        File file = new File(dir, "crop_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 100 has no effect on it.
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Toast.makeText(this, getString(R.string.crop_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        } catch (IOException e) {
            Toast.makeText(this, R.string.crop_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
