package cn.com.garrerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs on detect.properties and the same five model rows as TFLiteBillIdentifyModelTest, and on
 * touching.properties with two touching boxes.
 */
@RunWith(RobolectricTestRunner.class)
public class TFLiteCDCPageIdentifyModelTest {

    /**
     * Non-square, unlike the input, so unchanged boxes show no scaling back here.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
    private Detector<RecognitionCDC> detector;

    @Before
    public void createDetector() throws IOException {
        detector = TFLiteCDCPageIdentifyModel.create(RuntimeEnvironment.getApplication(), "detect.properties", false);
    }

    /**
     * Sorted by confidence, boxes left in model-input corners; row 0 overlaps the best row (IoU
     * over 0.5) and is dropped, the disjoint row 3 and the slightly overlapping row 4 stay.
     */
    @Test
    public void recognizeImageSortsAndSuppresses() {
        // Row 4 meets row 2 over 1 x 10, an IoU of 10 / 190, about 0.05, so both stay.
        assertEquals(List.of(
                new RecognitionCDC("2", "class2", 0.9f, new RectF(16, 15, 26, 25)),
                new RecognitionCDC("3", "class3", 0.7f, new RectF(65, 65, 75, 75)),
                new RecognitionCDC("4", "class4", 0.5f, new RectF(25, 15, 35, 25))),
                detector.recognizeImage(bitmap));
    }

    /** Two 1-pixel boxes that only touch share no area, so suppression keeps both. */
    @Test
    public void touchingBoxesAreNotSuppressed() throws IOException {
        // Each box is 1 x 1 and they meet on x = 50.5, so the overlap is 0 and IoU 0 / 2.
        assertEquals(List.of(
                new RecognitionCDC("1", "class1", 0.9f, new RectF(49.5f, 49.5f, 50.5f, 50.5f)),
                new RecognitionCDC("2", "class2", 0.8f, new RectF(50.5f, 49.5f, 51.5f, 50.5f))),
                TFLiteCDCPageIdentifyModel.create(RuntimeEnvironment.getApplication(), "touching.properties", false).recognizeImage(bitmap));
    }

    @Test
    public void tuningRebuildsTheInterpreterAndCloseFreesIt() {
        // A rebuilt interpreter must still go through suppression, leaving three rows.
        detector.setNumThreads(2);
        detector.setUseNNAPI(true);
        assertEquals(3, detector.recognizeImage(bitmap).size());

        // After close, the setters are accepted but recognizing throws NullPointerException.
        detector.close();
        detector.setNumThreads(1);
        detector.setUseNNAPI(false);
        assertThrows(NullPointerException.class, () -> detector.recognizeImage(bitmap));
    }
}
