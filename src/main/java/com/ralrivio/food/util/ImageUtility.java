package com.ralrivio.food.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.commit451.nativestackblur.NativeStackBlur;
import com.ralrivio.food.R;
import com.ralrivio.food.model.User;
import com.ralrivio.food.view.CircleTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Image loading and decoding helpers.
 */
public class ImageUtility {

    /**
     * True when the URL contains ".jpg" or ".png", i.e. a full picture URL rather than a server
     * picture path. False for null.
     */
    public static boolean isImageUrl(String url) {
        return url != null && (url.contains(".jpg") || url.contains(".png"));
    }

    /**
     * Loads the user's picture as a circle. A server picture path takes its smallest variant,
     * "/2.jpg"; a failed load shows the avatar placeholder.
     */
    public static void showUserPicRound(User user, Context context, ImageView target) {
        String url = user.getProfilePic();
        if (!isImageUrl(url)) {
            url = ApiCenter.getInstance().getRootURL() + url + "/2.jpg";
        }
        Picasso.with(context).load(url).transform(new CircleTransformation())
                .error(R.drawable.bg_placeholder_avatar).into(target);
    }

    /**
     * Creates a new, uniquely named empty .jpg file in the given public directory (for example
     * Environment.DIRECTORY_DCIM) for the camera to write into.
     */
    public static File createImageFile(String environmentDirectoryType) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(environmentDirectoryType);
        // Does nothing if it exists; if it cannot be made, createTempFile throws IOException
        storageDir.mkdirs();
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * Decodes the file down-sampled by powers of two while both sides stay at least maxSize, the
     * same rule as the gallery picks. Returns null if the file cannot be decoded.
     */
    public static Bitmap getScaledBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int scale = 1;
        while (options.outWidth / scale / 2 >= maxSize && options.outHeight / scale / 2 >= maxSize) {
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Picasso transformation that blurs the picture with radius 16.
     */
    public static class BlurTransformation implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap blurred = NativeStackBlur.process(source, 16);
            // Picasso requires the source to be recycled when a new bitmap is returned.
            if (blurred != source) {
                source.recycle();
            }
            return blurred;
        }

        @Override
        public String key() {
            return "blur16";
        }
    }
}
