package cn.com.garrerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs on the assets in src/test/assets: detect.properties with this part's keys, detect.tflite's
 * five rows for the stand-in Interpreter, and labels.txt naming class0 to class8.
 */
@RunWith(RobolectricTestRunner.class)
public class TFLiteBillIdentifyModelTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Non-square, unlike the input, so unchanged boxes show nothing is scaled back.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);

    /**
     * Rows in the model's order, boxes in model-input corners; row 1's best score is exactly 0.4
     * and is dropped.
     */
    @Test
    public void recognizeImageReturnsEachRowAboveTheThreshold() throws IOException {
        List<RecognitionBill> expected = List.of(
                new RecognitionBill("1", "class1", 0.6f, new RectF(15, 15, 25, 25)),
                new RecognitionBill("2", "class2", 0.9f, new RectF(16, 15, 26, 25)),
                new RecognitionBill("3", "class3", 0.7f, new RectF(65, 65, 75, 75)),
                new RecognitionBill("4", "class4", 0.5f, new RectF(25, 15, 35, 25)));
        // The Interpreter under test reads no input, so both runs compare output handling only.
        for (boolean quantized : new boolean[]{false, true}) {
            Detector<RecognitionBill> detector = TFLiteBillIdentifyModel.create(context, "detect.properties", quantized);
            assertEquals(expected, detector.recognizeImage(bitmap));
            // A rotated, aspect-kept call must give the same list.
            assertEquals(expected, detector.recognizeImage(bitmap, 90, true));
        }
    }

    @Test
    public void missingPropertiesThrowIOException() {
        // Only a missing properties asset is checked in this part.
        assertThrows(IOException.class, () -> TFLiteBillIdentifyModel.create(context, "absent.properties", false));
    }
}
