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
 * Runs on the assets in src/test/assets: detect.tflite gives five rows for the stand-in
 * Interpreter, labels.txt names the nine classes class0 to class8.
 */
@RunWith(RobolectricTestRunner.class)
public class TFLiteBillIdentifyModelTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A non-square bitmap unlike the input, so boxes equal to model-input corners show that
     * nothing is scaled back.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);

    /**
     * The id is the index as text, and the title matches that index's line in labels.txt.
     */
    static RecognitionBill bill(int classIndex, float confidence, float left, float top, float right, float bottom) {
        return new RecognitionBill("" + classIndex, "class" + classIndex, confidence, new RectF(left, top, right, bottom));
    }

    /**
     * Rows in the model's order, boxes in model-input corners; row 1's best score is exactly 0.4
     * and is dropped, row 3's scores tie on classes 3 and 5, and the lower index wins.
     */
    @Test
    public void recognizeImageReturnsEachRowAboveTheThreshold() throws IOException {
        List<RecognitionBill> expected = List.of(
                bill(1, 0.6f, 15, 15, 25, 25),
                bill(2, 0.9f, 16, 15, 26, 25),
                bill(3, 0.7f, 65, 65, 75, 75),
                bill(4, 0.5f, 25, 15, 35, 25));
        // The Interpreter under test reads no input, so both runs check output handling only;
        // quantized and float must agree.
        for (boolean quantized : new boolean[]{false, true}) {
            Detector<RecognitionBill> detector = TFLiteBillIdentifyModel.create(context, "bill.properties", quantized);
            assertEquals(expected, detector.recognizeImage(bitmap));
            // A rotated, aspect-kept call must give the same list, since only preprocessing
            // differs.
            assertEquals(expected, detector.recognizeImage(bitmap, 90, true));
        }
    }

    @Test
    public void tuningRebuildsTheInterpreterAndCloseFreesIt() throws IOException {
        Detector<RecognitionBill> detector = TFLiteBillIdentifyModel.create(context, "bill.properties", false);
        // Each setter builds a new interpreter, which must still give the four rows.
        detector.setNumThreads(2);
        detector.setUseNNAPI(true);
        assertEquals(4, detector.recognizeImage(bitmap).size());

        // After close, the setters are accepted but build nothing, so recognizing throws
        // NullPointerException.
        detector.close();
        detector.setNumThreads(1);
        detector.setUseNNAPI(false);
        assertThrows(NullPointerException.class, () -> detector.recognizeImage(bitmap));
    }

    @Test
    public void missingAssetsThrowIOException() {
        // Both a missing properties asset and a properties naming a missing model surface as
        // IOException.
        assertThrows(IOException.class, () -> TFLiteBillIdentifyModel.create(context, "absent.properties", false));
        assertThrows(IOException.class, () -> TFLiteBillIdentifyModel.create(context, "no_model.properties", false));
    }
}
