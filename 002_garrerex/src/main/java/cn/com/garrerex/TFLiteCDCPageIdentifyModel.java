/*
 * Runs a TensorFlow Lite detection model on a bitmap and returns labelled boxes after non-maximum
 * suppression. create reads the config asset, maps the model and label files, builds the
 * interpreter and sizes reusable buffers. recognizeImage scales the frame onto a square bitmap,
 * packs its RGB into imgData and runs the interpreter into two output arrays. It then keeps rows
 * whose best class score beats the threshold, converts them to corner boxes, sorts them by
 * confidence and drops overlapping duplicates. pageBitmap, intValues and imgData are reused by
 * every call, so calls on one instance must not overlap.
 */
package cn.com.garrerex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Trace;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

public class TFLiteCDCPageIdentifyModel implements Detector<RecognitionCDC> {
    private static final String TAG = TFLiteCDCPageIdentifyModel.class.getSimpleName();
    /**
     * Rows per output tensor; allocation, thresholding and scanning all assume this count matches
     * the model.
     */
    private static final int NUM_DETECTIONS = 2535;
    private static final float IMAGE_STD = 255.0f;
    private static final int NUM_THREADS = 4;

    private boolean isModelQuantized;
    private int inputSize;

    private final List<String> labels = new ArrayList<String>();
    private int[] intValues;
    private float[][][] output_xywh;
    private float[][][] output_score;
    /**
     * Strict lower bound on a row's best class score for it to become a candidate.
     */
    private float scoreThreshold = 0.4f;
    /**
     * An intersection-over-union at or above this value marks the lower-ranked box as a duplicate.
     */
    private float nmsThreshold = 0.5f;
    private ByteBuffer imgData;
    private Bitmap pageBitmap;

    private MappedByteBuffer tfLiteModel;
    private Interpreter.Options tfLiteOptions;
    private Interpreter tfLite;
    private CDCPageModelConfig config;

    private TFLiteCDCPageIdentifyModel() {
    }

    /**
     * Errors from the asset loaders propagate as IOException, while interpreter construction
     * errors are wrapped in RuntimeException. The model buffer and options are stored for later
     * rebuilds.
     */
    public static Detector create(Context context, final String propertiesname,
                                  final boolean isQuantized) throws IOException {
        TFLiteCDCPageIdentifyModel tfLiteCDCPageIdentifyModel = new TFLiteCDCPageIdentifyModel();
        tfLiteCDCPageIdentifyModel.config = PageHelper.loadConfig(context.getAssets(), propertiesname);
        MappedByteBuffer model = PageHelper.loadModelFile(context.getAssets(), tfLiteCDCPageIdentifyModel.config.getModelName());
        tfLiteCDCPageIdentifyModel.labels.addAll(PageHelper.loadLabelFile(context.getAssets(), tfLiteCDCPageIdentifyModel.config.getModelClass()));
        tfLiteCDCPageIdentifyModel.inputSize = tfLiteCDCPageIdentifyModel.config.getInputSize();
        try {
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(NUM_THREADS);
            tfLiteCDCPageIdentifyModel.tfLite = new Interpreter(model, options);
            tfLiteCDCPageIdentifyModel.tfLiteModel = model;
            tfLiteCDCPageIdentifyModel.tfLiteOptions = options;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        tfLiteCDCPageIdentifyModel.isModelQuantized = isQuantized;
        int numBytesPerChannel;
        if (isQuantized) {
            numBytesPerChannel = 1;
        } else {
            numBytesPerChannel = 4;
        }
        // Holds inputSize squared pixels times three channels times one byte (quantized) or four
        // (float); e.g. 320 float gives 1228800 bytes, in native byte order for the interpreter.
        tfLiteCDCPageIdentifyModel.imgData = ByteBuffer.allocateDirect(1 * tfLiteCDCPageIdentifyModel.inputSize * tfLiteCDCPageIdentifyModel.inputSize * 3 * numBytesPerChannel);
        tfLiteCDCPageIdentifyModel.imgData.order(ByteOrder.nativeOrder());
        tfLiteCDCPageIdentifyModel.intValues = new int[tfLiteCDCPageIdentifyModel.inputSize * tfLiteCDCPageIdentifyModel.inputSize];

        tfLiteCDCPageIdentifyModel.output_xywh = new float[1][NUM_DETECTIONS][4];
        tfLiteCDCPageIdentifyModel.output_score = new float[1][NUM_DETECTIONS][9];
        // Square ARGB_8888 canvas target reused by every call.
        tfLiteCDCPageIdentifyModel.pageBitmap = Bitmap.createBitmap(tfLiteCDCPageIdentifyModel.inputSize, tfLiteCDCPageIdentifyModel.inputSize, Bitmap.Config.ARGB_8888);
        return tfLiteCDCPageIdentifyModel;
    }

    @Override
    public List<RecognitionCDC> recognizeImage(final Bitmap bitmap) {
        // Defaults to orientation 0 with the frame stretched to the square.
        return recognizeImage(bitmap, 0, false);
    }

    @Override
    public List<RecognitionCDC> recognizeImage(final Bitmap bitmap, final Integer sensorOrientation,final boolean MAINTAIN_ASPECT) {
        Trace.beginSection("recognizeImage");
        Trace.beginSection("preprocessBitmap");
        Log.d(TAG, "start to resize bitmap");

        // Maps the source frame onto the inputSize square using its size, sensorOrientation and
        // MAINTAIN_ASPECT.
        Matrix frameToCropTransform = ImageUtils.getTransformationMatrix(bitmap.getWidth(), bitmap.getHeight(), this.inputSize, this.inputSize, sensorOrientation, MAINTAIN_ASPECT);
        Canvas canvas = new Canvas(pageBitmap);
        canvas.drawBitmap(bitmap, frameToCropTransform, null);

        pageBitmap.getPixels(intValues, 0, pageBitmap.getWidth(), 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight());
        // Resets position to 0; otherwise a second call would overflow the buffer filled by the
        // first.
        imgData.rewind();
        for (int i = 0; i < this.inputSize; ++i) {
            for (int j = 0; j < this.inputSize; ++j) {
                // Row-major read writing R, G, B and dropping alpha; e.g. 0xFF336699 becomes 0.2,
                // 0.4, 0.6 as floats or bytes 0x33, 0x66, 0x99 when quantized.
                int pixelValue = intValues[i * this.inputSize + j];
                if (isModelQuantized) {
                    // Quantized model
                    imgData.put((byte) ((pixelValue >> 16) & 0xFF));
                    imgData.put((byte) ((pixelValue >> 8) & 0xFF));
                    imgData.put((byte) (pixelValue & 0xFF));
                } else { // Float model
                    imgData.putFloat((((pixelValue >> 16) & 0xFF) / IMAGE_STD));
                    imgData.putFloat((((pixelValue >> 8) & 0xFF) / IMAGE_STD));
                    imgData.putFloat(((pixelValue & 0xFF) / IMAGE_STD));
                }
            }
        }
        Trace.endSection();

        Trace.beginSection("feed");
        // New arrays are allocated per call, with key 0 taking the box tensor and key 1 the
        // nine-class score tensor.
        output_xywh = new float[1][NUM_DETECTIONS][4];
        output_score = new float[1][NUM_DETECTIONS][9];
        Object[] inputArray = {imgData};
        Map<Integer, Object> outputMap = new HashMap<Integer, Object>();
        outputMap.put(0, output_xywh);
        outputMap.put(1, output_score);
        Trace.endSection();

        Trace.beginSection("run");
        tfLite.runForMultipleInputsOutputs(inputArray, outputMap);
        Trace.endSection();

        // Only the first detectCount slots of indexList are filled and read.
        int index = 0;
        int[] indexList = new int[NUM_DETECTIONS];
        int detectCount = 0;
        for (int i = 0; i < NUM_DETECTIONS; i++) {
            indexList[i] = -1;
        }
        for (int i = 0; i < NUM_DETECTIONS; i++) {
            // A row with no positive score stays at 0 and is rejected by the threshold.
            float detect_score = 0.0f;
            for (int j = 0; j < 9; j++) {
                if (output_score[0][i][j] > detect_score) {
                    detect_score = output_score[0][i][j];
                }
            }
            if (detect_score > this.scoreThreshold) {
                indexList[index++] = i;
                detectCount++;
            }
        }
        float[][] predPos = new float[detectCount][4];
        for (int i = 0; i < detectCount; i++) {
            // Centre-size to corner conversion; e.g. y=50, h=20 gives top 40 and bottom 60.
            predPos[i][0] = output_xywh[0][indexList[i]][0] - output_xywh[0][indexList[i]][2] / 2;
            predPos[i][1] = output_xywh[0][indexList[i]][1] - output_xywh[0][indexList[i]][3] / 2;
            predPos[i][2] = output_xywh[0][indexList[i]][2] + predPos[i][0];
            predPos[i][3] = output_xywh[0][indexList[i]][3] + predPos[i][1];
        }

        int[] detectID = new int[detectCount];
        float[] confident = new float[detectCount];
        for (int i = 0; i < detectCount; i++) {
            // On a tie the first class wins because the comparison is strict; a kept row always
            // has a score above 0.4, so posID reflects a real maximum.
            int posID = 0;
            float detect_score = 0.0f;
            for (int j = 0; j < 9; j++) {
                if (output_score[0][indexList[i]][j] > detect_score) {
                    detect_score = output_score[0][indexList[i]][j];
                    posID = j;
                }
            }
            detectID[i] = posID;
            confident[i] = detect_score;
        }
        // nms
        int[] sortedIndex = new int[detectCount];
        // sortedIndex starts as the identity and is permuted so that sortedIndex[k] is the
        // candidate with the k-th highest confidence.
        for (int i = 0; i < detectCount; i++) {
            sortedIndex[i] = i;
        }
        // 降序排列
        for (int i = 0; i < detectCount; i++) {
            // Selection sort: each pass finds the largest confidence from position i on, and
            // strict > picks the earliest of equal maxima.
            int max_index = i;
            float max_value = confident[sortedIndex[i]];
            for (int j = i; j < detectCount; j++) {
                if (confident[sortedIndex[j]] > max_value) {// >则降序 <则升序
                    max_index = j;
                    max_value = confident[sortedIndex[j]];
                }
            }
            // 交换数据
            if (max_index != i) {
                // XOR swap; the max_index != i guard matters because XOR-swapping a slot with
                // itself would zero it.
                sortedIndex[i] = sortedIndex[i] ^ sortedIndex[max_index];
                sortedIndex[max_index] = sortedIndex[i] ^ sortedIndex[max_index];
                sortedIndex[i] = sortedIndex[i] ^ sortedIndex[max_index];
            }
        }
        // Holds sorted positions, not row numbers, of suppressed candidates; a position may be
        // added more than once, since only membership is tested.
        List<Integer> delIndex = new ArrayList<>();
        // Each candidate i is checked against every higher-ranked j still kept, so a suppressed
        // box never suppresses another. E.g. (0,0,10,10) against (2,0,12,10) gives intersection 80
        // and union 120, so IoU 0.667 drops i, while (5,0,15,10) gives 50/150=0.333 and keeps it.
        for (int i = 1; i < detectCount; i++) {
            for (int j = 0; j < i; j++) {
                if (delIndex.contains(j)) {
                    continue;
                }
                float left = Math.max(predPos[sortedIndex[j]][0], predPos[sortedIndex[i]][0]);
                float top = Math.max(predPos[sortedIndex[j]][1], predPos[sortedIndex[i]][1]);
                float right = Math.min(predPos[sortedIndex[j]][2], predPos[sortedIndex[i]][2]);
                float bottom = Math.min(predPos[sortedIndex[j]][3], predPos[sortedIndex[i]][3]);
                // Boxes that do not overlap give 0 width or height.
                float w = Math.max(0.0f, (right - left));
                float h = Math.max(0.0f, (bottom - top));
                float inter_area = w * h;
                float area_s = ((predPos[sortedIndex[j]][2] - predPos[sortedIndex[j]][0]) * (predPos[sortedIndex[j]][3] - predPos[sortedIndex[j]][1]));
                float area_l = ((predPos[sortedIndex[i]][2] - predPos[sortedIndex[i]][0]) * (predPos[sortedIndex[i]][3] - predPos[sortedIndex[i]][1]));
                // If both boxes have zero area the union is 0 and the division yields NaN, which
                // fails the >= test, so such a pair never suppresses.
                float ratio = inter_area / (area_s + area_l - inter_area);

                // suppress boxes overlapping a higher-scored kept box
                if (ratio >= this.nmsThreshold) {
                    delIndex.add(i);
                }
            }
        }

        // Results follow sortedIndex, so they come out in descending confidence; predPos, detectID
        // and confident are indexed by candidate, hence the sortedIndex lookups.
        final ArrayList<RecognitionCDC> recognitions = new ArrayList<RecognitionCDC>(detectCount);
        for (int i = 0; i < detectCount; i++) {
            if (!delIndex.contains(i)) {
                final RectF detection = new RectF(predPos[sortedIndex[i]][0], predPos[sortedIndex[i]][1], predPos[sortedIndex[i]][2], predPos[sortedIndex[i]][3]);
                // The class index is also the labels index, so fewer than nine labels can make
                // labels.get throw IndexOutOfBoundsException.
                recognitions.add(new RecognitionCDC("" + detectID[sortedIndex[i]], labels.get(detectID[sortedIndex[i]]), confident[sortedIndex[i]], detection));
            }
        }

        Trace.endSection();
        return recognitions;
    }

    @Override
    public void enableStatLogging(boolean debug) {
    }

    @Override
    public String getStatString() {
        return "";
    }

    @Override
    public void close() {
        // After this, the setters do nothing and recognizeImage throws NullPointerException.
        if (tfLite != null) {
            tfLite.close();
            tfLite = null;
        }
    }

    @Override
    public void setNumThreads(int num_threads) {
        if (tfLite != null) {
            tfLiteOptions.setNumThreads(num_threads);
            recreateInterpreter();
        }
    }

    @Override
    public void setUseNNAPI(boolean isChecked) {
        if (tfLite != null) {
            tfLiteOptions.setUseNNAPI(isChecked);
            recreateInterpreter();
        }
    }

    /**
     * Rebuilds the interpreter over the same mapped model, because changed options apply only at
     * construction.
     */
    private void recreateInterpreter() {
        tfLite.close();
        tfLite = new Interpreter(tfLiteModel, tfLiteOptions);
    }
}
