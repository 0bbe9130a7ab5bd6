package cn.com.garrerex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs on cdc.properties (input 100, strips of 400 rows) and the same five model rows as
 * TFLiteBillIdentifyModelTest.
 */
@RunWith(RobolectricTestRunner.class)
public class TFLiteCDCPageIdentifyModelTest {

    /**
     * Built fresh before each test, so a split run never sees another test's state.
     */
    private Detector<RecognitionCDC> detector;

    @Before
    public void createDetector() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        detector = TFLiteCDCPageIdentifyModel.create(context, "cdc.properties", false);
    }

    static RecognitionCDC cdc(int classIndex, float confidence, float left, float top, float right, float bottom) {
        return new RecognitionCDC("" + classIndex, "class" + classIndex, confidence, new RectF(left, top, right, bottom));
    }

    /**
     * The kept rows of a bitmap stretched from the 100 x 100 input by sx and sy, shifted down by
     * offset: sorted by confidence; row 0 overlaps the best row (IoU over 0.5) and is dropped,
     * the disjoint row 3 and the slightly overlapping row 4 stay.
     */
    static List<RecognitionCDC> kept(float sx, float sy, float offset) {
        // Row 4 meets row 2 over 1 x 10: IoU 10 / 190, about 0.05, so it stays. Row 1 scores only
        // 0.4 and falls to the threshold.
        return List.of(
                cdc(2, 0.9f, 16 * sx, 15 * sy + offset, 26 * sx, 25 * sy + offset),
                cdc(3, 0.7f, 65 * sx, 65 * sy + offset, 75 * sx, 75 * sy + offset),
                cdc(4, 0.5f, 25 * sx, 15 * sy + offset, 35 * sx, 25 * sy + offset));
    }

    @Test
    public void recognizeImageSortsSuppressesAndScalesToTheBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        // 200 x 300 from the 100 x 100 input gives sx 2 and sy 3.
        assertEquals(kept(2, 3, 0), detector.recognizeImage(bitmap));
    }

    /**
     * 1000 rows at sub_height 400: the first strip is 400 rows, the last takes the other 600.
     */
    @Test
    public void recognizeImageBySplitShiftsEachStripsResults() {
        Bitmap bitmap = Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888);
        // The first strip is 400 rows, so sy 4; the second is 600 rows from row 400, so sy 6.
        List<RecognitionCDC> expected = new ArrayList<>(kept(1, 4, 0));
        expected.addAll(kept(1, 6, 400));
        assertEquals(expected, detector.recognizeImageBySplit(bitmap));
        // Rotation 0 with the aspect kept must match the plain split.
        assertEquals(expected, detector.recognizeImageBySplit(bitmap, 0, true));
    }

    @Test
    public void stripsSkipTheMiddleAndAShortBitmapIsOneStrip() {
        List<RecognitionCDC> expected = new ArrayList<>(kept(1, 4, 0));
        // With 1300 rows the last strip starts at 800 and spans 500 rows, so sy 5; rows 400 to 800
        // give nothing.
        expected.addAll(kept(1, 5, 800));
        assertEquals(expected, detector.recognizeImageBySplit(Bitmap.createBitmap(100, 1300, Bitmap.Config.ARGB_8888)));

        // 300 rows, under sub_height, are one strip: sy 3, no offset.
        assertEquals(kept(1, 3, 0), detector.recognizeImageBySplit(Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888)));
    }
}
