package cn.com.garrerex;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric gives android.graphics.Matrix working point mapping on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    /** Where the matrix takes the frame's top-left and bottom-right corners. */
    private static float[] corners(Matrix matrix, float width, float height) {
        // Two points as x, y pairs; mapPoints overwrites them in place.
        float[] points = {0, 0, width, height};
        matrix.mapPoints(points);
        return points;
    }

    @Test
    public void matrixScalesRotatesAndKeepsTheAspect() {
        // Without the aspect kept, x scales by 0.5 and y by 0.25, so the corners reach the
        // destination's corners.
        assertArrayEquals(new float[]{0, 0, 100, 100},
                corners(ImageUtils.getTransformationMatrix(200, 400, 100, 100, 0, false), 200, 400), 1e-3f);
        // A quarter turn clockwise takes the top-left corner to the top-right.
        assertArrayEquals(new float[]{100, 0, 0, 100},
                corners(ImageUtils.getTransformationMatrix(200, 400, 100, 100, 90, false), 200, 400), 1e-3f);
        // One factor, 0.25, fits the 400 rows; the 50 columns are centred in the 100.
        assertArrayEquals(new float[]{25, 0, 75, 100},
                corners(ImageUtils.getTransformationMatrix(200, 400, 100, 100, 0, true), 200, 400), 1e-3f);
    }
}
