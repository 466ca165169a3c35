/*
 * Lets the user pick or take a photo and turns the result into a downsampled, upright Bitmap.
 * startPhotoPicker offers the gallery apps plus a camera capture that writes to a fixed temp file;
 * getBitmapFromPhotoIntent reads the returned uri, or that temp file when the result has no data,
 * decodes it in two passes and rotates it by the orientation found in the media store or EXIF.
 * saveBitmap writes a bitmap as PNG to a uniquely named file in the same tmp directory. The temp
 * file is shared state: each capture overwrites the previous one.
 */
package com.talsanex.unified.util.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.talsanex.unified.CarmaRidePoolApp;
import com.talsanex.unified.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BitmapUtils {
    public static void startPhotoPicker(Activity activity, int requestCode) {
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        getIntent.setType("image/*");
        getIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its full-size image to this file instead of returning it in the
        // result, and getBitmapFromPhotoIntent reads the same path back.
        Uri photoFile = Uri.fromFile(getTempPhotoFilename());
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile);

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, getIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE,
                activity.getString(R.string.select_app_to_pickup_photo));
        // The camera intent is added beside the apps that answer the get-content intent, so one
        // chooser offers both.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                new Intent[]{photoIntent});
        activity.startActivityForResult(chooserIntent, requestCode);
    }

    private static File getTempPhotoFilename() {
        File dir = CarmaRidePoolApp.getInstance().
                getExternalFilesDir("tmp");
        // The name is fixed, so only the latest capture is kept.
        return new File(dir, "image.tmp");
    }

    private static int getRotation(Context context, Uri imageUri) {
        int rotation = 0;
        ContentResolver resolver = context.getContentResolver();
        // Sorting by DATE_ADDED descending makes the first row the newest image when the uri
        // matches several.
        Cursor cursor = resolver.query(imageUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION,
                        MediaStore.Images.Media.DATE_ADDED},
                null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
        if (cursor != null) {
            // An empty cursor gives 0, which falls through to the EXIF check.
            rotation = cursor.moveToNext() ? cursor.getInt(0) : 0;
            cursor.close();
            if (rotation != 0) {
                return rotation;
            }
        }

        // Fall back to the EXIF orientation for local files
        String uri = imageUri.toString();
        if (uri.startsWith("file://")) {
            try {
                rotation = 0;
                ExifInterface exifReader = new ExifInterface(uri.substring(7));
                // Any other EXIF value, including mirrored ones and the ORIENTATION_NORMAL
                // default, leaves rotation at 0.
                switch (exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            } catch (IOException e) {
                // An unreadable file is treated as unrotated.
                e.printStackTrace();
            }
        }

        return rotation;
    }

    /**
     * @param context   The container for the content
     * @param intent    Intent returned from Gallery or camera activity
     * @param reqWidth  Required image width
     * @param reqHeight Required image height
     * @return If Intent contains data, load from path, else load from file
     */
    public static Bitmap getBitmapFromPhotoIntent(Context context,
                                                  Intent intent,
                                                  int reqWidth,
                                                  int reqHeight) {
        // A result without data is taken to be a camera capture written to the temp file.
        Uri imageUri;
        if (intent != null && intent.getData() != null) {
            imageUri = intent.getData();
        } else {
            imageUri = Uri.fromFile(BitmapUtils.getTempPhotoFilename());
        }

        InputStream stream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            stream = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(stream, null, options);
            // Halves while both sides are larger than requested, so an image exactly twice the
            // requested size is halved once.
            int inSampleSize = 1;
            //noinspection ConstantConditions
            while (options.outWidth / inSampleSize > reqWidth &&
                    options.outHeight / inSampleSize > reqHeight) {
                // For 4000x3000 with a 1000x1000 request: 1 becomes 2, then 4; at 4 the width is
                // 1000, not larger, so the loop stops and the decode gives 1000x750.
                inSampleSize *= 2;
            }

            // The bounds pass has consumed the stream, so it is closed and the uri opened again
            // for the real decode.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignore) {
                }
                stream = null;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            stream = context.getContentResolver().openInputStream(imageUri);
            Bitmap bm = BitmapFactory.decodeStream(stream, null, options);

            int rotation = BitmapUtils.getRotation(context, imageUri);
            // A stream that cannot be decoded gives a null bitmap, which is returned as it is.
            if (rotation != 0 && bm != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // The filter flag smooths pixels while the matrix rotates the decoded bitmap.
                Bitmap rotatedBM = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                        bm.getHeight(), matrix, true);
                // Only the rotated copy is returned, so the unrotated one is recycled at once to
                // free its memory.
                bm.recycle();
                return rotatedBM;
            }
            return bm;
        } catch (IOException e) {

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignore) {
                }
            }
        }
        // Reached when opening the uri throws an IOException.
        return null;
    }

    public static String saveBitmap(Bitmap bitmap) {
        File dir = CarmaRidePoolApp.getInstance().getExternalFilesDir("tmp");
        // A random UUID gives each saved bitmap its own file, unlike the fixed capture file.
        File temp = new File(dir, UUID.randomUUID().toString() + ".png");
        // The stream is closed whether or not the write succeeds.
        try (FileOutputStream fStream = new FileOutputStream(temp)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fStream);
            fStream.flush();
            return temp.getAbsolutePath();
        } catch (IOException ignore) {
            // Callers get null when the file cannot be written.
            return null;
        }
    }
}
