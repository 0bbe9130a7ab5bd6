/*
 * Runs a TensorFlow Lite detection model on a bitmap and returns every candidate box whose best
 * class score beats a threshold, without merging overlapping boxes. create loads the config, model
 * and label assets, builds the interpreter and sizes reusable buffers from the configured input
 * size. recognizeImage draws the frame onto the square pageBitmap, packs its pixels into imgData,
 * runs the interpreter into two output arrays and turns qualifying rows into RecognitionBill
 * objects. pageBitmap, intValues and imgData are shared across calls, so calls on one instance
 * must not overlap, and none may follow close.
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

public class TFLiteBillIdentifyModel implements Detector<RecognitionBill> {
    private static final String TAG = TFLiteBillIdentifyModel.class.getSimpleName();
    /**
     * Row count of both output arrays and of every scan loop; it must equal the model's output row
     * dimension.
     */
    private static final int NUM_DETECTIONS = 2535;
    /**
     * Divisor for the float path, mapping each 0 to 255 channel onto 0.0 to 1.0.
     */
    private static final float IMAGE_STD = 255.0f;
    private static final int NUM_THREADS = 4;

    private boolean isModelQuantized;
    private int inputSize;

    private final List<String> labels = new ArrayList<String>();
    private int[] intValues;
    private float[][][] output_xywh;
    private float[][][] output_score;
    /**
     * A row becomes a detection only when its largest class score is strictly above this value.
     */
    private float scoreThreshold = 0.4f;
    private ByteBuffer imgData;
    private Bitmap pageBitmap;

    private MappedByteBuffer tfLiteModel;
    private Interpreter.Options tfLiteOptions;
    private Interpreter tfLite;
    private CDCPageModelConfig config;

    private TFLiteBillIdentifyModel() {
    }

    /**
     * An IOException from the asset loaders passes straight through, while any failure building
     * the interpreter is rethrown as RuntimeException. The mapped model and options are kept so
     * recreateInterpreter can rebuild with changed settings.
     */
    public static Detector create(Context context, final String propertiesname,
                                  final boolean isQuantized) throws IOException {
        TFLiteBillIdentifyModel tfLiteBillIdentifyModel = new TFLiteBillIdentifyModel();
        tfLiteBillIdentifyModel.config = PageHelper.loadConfig(context.getAssets(), propertiesname);
        MappedByteBuffer model = PageHelper.loadModelFile(context.getAssets(), tfLiteBillIdentifyModel.config.getModelName());
        tfLiteBillIdentifyModel.labels.addAll(PageHelper.loadLabelFile(context.getAssets(), tfLiteBillIdentifyModel.config.getModelClass()));
        tfLiteBillIdentifyModel.inputSize = tfLiteBillIdentifyModel.config.getInputSize();
        try {
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(NUM_THREADS);
            tfLiteBillIdentifyModel.tfLite = new Interpreter(model, options);
            tfLiteBillIdentifyModel.tfLiteModel = model;
            tfLiteBillIdentifyModel.tfLiteOptions = options;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        tfLiteBillIdentifyModel.isModelQuantized = isQuantized;
        int numBytesPerChannel;
        if (isQuantized) {
            numBytesPerChannel = 1;
        } else {
            numBytesPerChannel = 4;
        }
        // Sized for one image of inputSize squared pixels with three channels, at one byte each
        // when quantized or four for float; e.g. inputSize 320 float gives 320*320*3*4 = 1228800
        // bytes.
        tfLiteBillIdentifyModel.imgData = ByteBuffer.allocateDirect(1 * tfLiteBillIdentifyModel.inputSize * tfLiteBillIdentifyModel.inputSize * 3 * numBytesPerChannel);
        tfLiteBillIdentifyModel.imgData.order(ByteOrder.nativeOrder());
        tfLiteBillIdentifyModel.intValues = new int[tfLiteBillIdentifyModel.inputSize * tfLiteBillIdentifyModel.inputSize];

        tfLiteBillIdentifyModel.output_xywh = new float[1][NUM_DETECTIONS][4];
        tfLiteBillIdentifyModel.output_score = new float[1][NUM_DETECTIONS][9];
        // Reused ARGB_8888 square that every frame is drawn onto before its pixels are read.
        tfLiteBillIdentifyModel.pageBitmap = Bitmap.createBitmap(tfLiteBillIdentifyModel.inputSize, tfLiteBillIdentifyModel.inputSize, Bitmap.Config.ARGB_8888);
        return tfLiteBillIdentifyModel;
    }

    @Override
    public List<RecognitionBill> recognizeImage(final Bitmap bitmap) {
        // Uses no rotation and no aspect preservation.
        return recognizeImage(bitmap, 0, false);
    }

    @Override
    public List<RecognitionBill> recognizeImage(final Bitmap bitmap, final Integer sensorOrientation,final boolean MAINTAIN_ASPECT) {
        Trace.beginSection("recognizeImage");
        Trace.beginSection("preprocessBitmap");
        Log.d(TAG, "start to resize bitmap");

        // Builds a matrix that maps the source frame onto the inputSize square from the frame
        // size, sensorOrientation and MAINTAIN_ASPECT.
        Matrix frameToCropTransform = ImageUtils.getTransformationMatrix(bitmap.getWidth(), bitmap.getHeight(), this.inputSize, this.inputSize, sensorOrientation, MAINTAIN_ASPECT);
        Canvas canvas = new Canvas(pageBitmap);
        canvas.drawBitmap(bitmap, frameToCropTransform, null);

        pageBitmap.getPixels(intValues, 0, pageBitmap.getWidth(), 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight());
        // Rewinding makes each call write from position 0; without it the second call would
        // overflow the full buffer.
        imgData.rewind();
        for (int i = 0; i < this.inputSize; ++i) {
            for (int j = 0; j < this.inputSize; ++j) {
                // Pixels are read row by row, and R, G, B are taken from the packed ARGB int while
                // alpha is dropped. For 0xFF336699 the float path writes 51/255=0.2, 102/255=0.4,
                // 153/255=0.6, and the quantized path writes the raw bytes 0x33, 0x66, 0x99.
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
        // Output arrays are allocated anew on every call; keys 0 and 1 are the interpreter's
        // output tensor indices, boxes first and the nine class scores second.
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

        // indexList gathers the passing rows in row order; slots past detectCount keep -1 and are
        // not read.
        int index = 0;
        int[] indexList = new int[NUM_DETECTIONS];
        int detectCount = 0;
        for (int i = 0; i < NUM_DETECTIONS; i++) {
            indexList[i] = -1;
        }
        for (int i = 0; i < NUM_DETECTIONS; i++) {
            // Starting at 0 means a row whose scores are all zero or negative ends at 0 and cannot
            // pass the threshold.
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
            // Converts centre x, y, width, height to left, top, right, bottom; e.g. x=100, w=40
            // gives left 80 and right 120.
            predPos[i][0] = output_xywh[0][indexList[i]][0] - output_xywh[0][indexList[i]][2] / 2;
            predPos[i][1] = output_xywh[0][indexList[i]][1] - output_xywh[0][indexList[i]][3] / 2;
            predPos[i][2] = output_xywh[0][indexList[i]][2] + predPos[i][0];
            predPos[i][3] = output_xywh[0][indexList[i]][3] + predPos[i][1];
        }

        int[] detectID = new int[detectCount];
        float[] confident = new float[detectCount];
        for (int i = 0; i < detectCount; i++) {
            // Re-scans each kept row for the arg-max class, and strict > keeps the first of tied
            // scores. Each kept row has a score above the threshold, so posID always ends on a
            // real maximum.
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
        final ArrayList<RecognitionBill> recognitions = new ArrayList<RecognitionBill>(detectCount);
        for (int i = 0; i < detectCount; i++) {
            final RectF detection = new RectF(predPos[i][0], predPos[i][1], predPos[i][2], predPos[i][3]);
            // The class index serves as both the id string and the index into labels, so the label
            // file needs at least nine entries or labels.get throws IndexOutOfBoundsException.
            recognitions.add(new RecognitionBill("" + detectID[i], labels.get(detectID[i]), confident[i], detection));
        }

        // Closes the outer recognizeImage trace section; the inner sections were ended above on
        // this same thread.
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

    /**
     * Clearing tfLite turns setNumThreads and setUseNNAPI into no-ops afterwards; recognizeImage
     * after close hits a NullPointerException.
     */
    @Override
    public void close() {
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
     * Options only take effect when an interpreter is built, so a change means closing the old one
     * and building a new one over the same mapped model.
     */
    private void recreateInterpreter() {
        tfLite.close();
        tfLite = new Interpreter(tfLiteModel, tfLiteOptions);
    }
}
