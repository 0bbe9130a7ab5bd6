package cn.com.garrerex;

import android.graphics.Matrix;

public class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Maps a srcWidth x srcHeight frame into the dstWidth x dstHeight model input: the frame is
     * rotated by applyRotation degrees (a multiple of 90) about its centre, scaled to the
     * destination, and centred in it. maintainAspectRatio scales both axes by the one factor that
     * fits the whole frame in, e.g. 200 x 100 into 100 x 100 by 0.5, leaving bands of 25 above and
     * below; otherwise each axis is scaled to fill the destination.
     */
    public static Matrix getTransformationMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                                 int applyRotation, boolean maintainAspectRatio) {
        Matrix matrix = new Matrix();
        // Moves the frame's centre to the origin, so rotation and scaling act about it.
        matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
        matrix.postRotate(applyRotation);

        // A quarter turn swaps the frame's width and height.
        boolean transpose = Math.abs(applyRotation) % 180 == 90;
        // -90 and 270 also transpose, since abs then % 180 gives 90. With 200 x 400 turned 90 into
        // 100 x 100, scaleX is 100 / 400.
        float scaleX = dstWidth / (float) (transpose ? srcHeight : srcWidth);
        float scaleY = dstHeight / (float) (transpose ? srcWidth : srcHeight);
        if (maintainAspectRatio) {
            // The smaller factor is the one that fits both axes.
            scaleX = scaleY = Math.min(scaleX, scaleY);
        }
        matrix.postScale(scaleX, scaleY);
        // Moves the origin to the destination's centre, which centres the frame and any bands.
        matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        return matrix;
    }
}
