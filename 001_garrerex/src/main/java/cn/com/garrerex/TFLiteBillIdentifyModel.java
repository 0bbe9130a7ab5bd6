/*
 * Runs a TensorFlow Lite detector over one bitmap and turns its raw outputs into RecognitionBill
 * results. create loads the settings, model and labels through PageHelper, builds the interpreter,
 * and allocates an input buffer, a pixel array and a square scratch bitmap that every recognition
 * call reuses. recognizeImage fits the bitmap into that square, packs its RGB channels into the
 * buffer and runs the interpreter into a box tensor and a score tensor. It keeps the rows whose
 * best class score beats the threshold and converts each kept box to corners with its best class
 * and label.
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

    private static final int NUM_DETECTIONS = 2535;
    private static final int NUM_THREADS = 4;
    private static final float IMAGE_STD = 255.0f;

    private CDCPageModelConfig config;
    private boolean isModelQuantized;
    private int inputSize;
    private MappedByteBuffer tFliteModel;
    private Interpreter.Options tfliteOptions;

    private final List<String> labels = new ArrayList<>();

    private int[] intValues;
    private float[][][] output_xywh; // box
    private float[][][] output_score; // class scores
    /**
     * A row is kept only if its highest class score is strictly above 0.4, so a score of exactly
     * 0.4 is dropped.
     */
    private float scoreThreshold = 0.4f;
    private ByteBuffer imgData;
    private Interpreter tfLite;
    /**
     * Square scratch image of inputSize per side; every recognition draws into it, so calls must
     * not overlap.
     */
    private Bitmap pageBitmap = null;

    private TFLiteBillIdentifyModel() {

    }

    /**
     * The config is read first because the model name, the label asset name and the input size all
     * come from it; any failure to build the interpreter is rethrown unchecked.
     */
    public static Detector create(Context context,String propertiesname,boolean isQuantized) throws IOException {

        final TFLiteBillIdentifyModel d = new TFLiteBillIdentifyModel();
        d.config = PageHelper.loadConfig(context.getAssets(),propertiesname);

        MappedByteBuffer tFliteModel = PageHelper.loadModelFile(context.getAssets(), d.config.getModelName());
        d.labels.addAll(PageHelper.loadLabelFile(context.getAssets(), d.config.getModelClass()));
        d.inputSize = d.config.getInputSize();

        try{
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(NUM_THREADS);
            d.tfLite = new Interpreter(
                    tFliteModel,
                    options);
            d.tFliteModel = tFliteModel;
            d.tfliteOptions = options;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The quantized flag picks one byte per channel instead of a four-byte float, and the fill
        // loop in recognizeImage must follow the same choice.
        d.isModelQuantized = isQuantized;
        int numBytesPerChannel;
        if (isQuantized) {
            numBytesPerChannel = 1;
        } else {
            numBytesPerChannel = 4;
        }
        // Holds one square RGB image: for an input size of 320 and a float model that is 320 * 320
        // * 3 * 4 = 1,228,800 bytes.
        d.imgData = ByteBuffer.allocateDirect(1 * d.inputSize * d.inputSize * 3 * numBytesPerChannel);
        d.imgData.order(ByteOrder.nativeOrder());
        d.intValues = new int[d.inputSize * d.inputSize];

        d.output_xywh = new float[1][NUM_DETECTIONS][4];
        d.output_score = new float[1][NUM_DETECTIONS][9];

        d.pageBitmap = Bitmap.createBitmap(d.inputSize, d.inputSize, Bitmap.Config.ARGB_8888);

        return d;
    }


    @Override
    public List<RecognitionBill> recognizeImageBySplit(Bitmap bitmap) {
        return null;
    }

    @Override
    public List<RecognitionBill> recognizeImageBySplit(Bitmap bitmap, Integer sensorOrientation, boolean MAINTAIN_ASPECT) {
        return null;
    }

    @Override
    public List<RecognitionBill> recognizeImage(final Bitmap bitmap) {
        return recognizeImage(bitmap,0,false);
    }

    @Override
    public List<RecognitionBill> recognizeImage(Bitmap bitmap, Integer sensorOrientation,boolean MAINTAIN_ASPECT) {
        Trace.beginSection("recognizeImage");
        Trace.beginSection("preprocessBitmap");

        Integer INPUT_SIZE = inputSize; // width = height
        Log.d(TAG, "start to resize bitmap");
        // The matrix is built from the source size, the inputSize square, the orientation and the
        // aspect flag; drawing with it fits the input into pageBitmap.
        final Matrix frameToCropTransform =ImageUtils.getTransformationMatrix(
                bitmap.getWidth(), bitmap.getHeight(),
                INPUT_SIZE, INPUT_SIZE,
                sensorOrientation, MAINTAIN_ASPECT);
        Canvas canvas = new Canvas(pageBitmap);
        canvas.drawBitmap(bitmap, frameToCropTransform, null);
        pageBitmap.getPixels(intValues, 0, pageBitmap.getWidth(), 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight());

        // Without the rewind, the second call would start writing at the end of the buffer and
        // overflow.
        imgData.rewind();
        for (int i = 0; i < INPUT_SIZE; ++i) {
            for (int j = 0; j < INPUT_SIZE; ++j) {
                int pixelValue = intValues[i * INPUT_SIZE + j];
                // Bits 16 to 23, 8 to 15 and 0 to 7 of each ARGB pixel are red, green and blue,
                // and alpha is dropped: 0xFF3366CC gives 0x33, 0x66, 0xCC.
                if (isModelQuantized) {
                    // Quantized model
                    imgData.put((byte) ((pixelValue >> 16) & 0xFF));
                    imgData.put((byte) ((pixelValue >> 8) & 0xFF));
                    imgData.put((byte) (pixelValue & 0xFF));
                } else { // Float model
                    // Each channel is scaled into [0, 1]; blue 0xCC = 204 becomes 0.8.
                    imgData.putFloat((((pixelValue >> 16) & 0xFF)) / IMAGE_STD);
                    imgData.putFloat((((pixelValue >> 8) & 0xFF)) / IMAGE_STD);
                    imgData.putFloat(((pixelValue & 0xFF)) / IMAGE_STD);
                }
            }
        }
        Trace.endSection();

        // Run the inference call.
        Trace.beginSection("feed");
        output_xywh = new float[1][NUM_DETECTIONS][4];
        output_score= new float[1][NUM_DETECTIONS][9];

        Object[] inputArray = {imgData};
        Map<Integer, Object> outputMap = new HashMap<>();
        // Key 0 receives the box for each row and key 1 its nine class scores, matching the
        // interpreter's output order.
        outputMap.put(0, output_xywh);
        outputMap.put(1, output_score);

        Trace.endSection();
        Trace.beginSection("run");
        tfLite.runForMultipleInputsOutputs( inputArray, outputMap);
        Trace.endSection();

        // index_list gathers the row numbers that pass the threshold; index and count always
        // advance together, so its first count entries are filled and the rest stay -1.
        int[] index_list = new int[NUM_DETECTIONS];
        for (int i=0;i<NUM_DETECTIONS;i++) {
            index_list[i] = -1;
        }

        int count = 0; float s_max = 0.0f;
        int index = 0;
        for (int i = 0; i < NUM_DETECTIONS; i++) {
            s_max = 0.0f;
            for (int j = 0; j < 9; j++) {
                if (output_score[0][i][j] > s_max) {
                    s_max = output_score[0][i][j];
                }
            }
            if (s_max > scoreThreshold) {
                index_list[index] = i;
                count += 1;
                index++;
            }
        }
        float[][] pred_pos = new float[count][4];
        for(int i=0; i<count;i++){
            // Converts a center-size box to corners in the model's output units: x 0.5, y 0.5, w
            // 0.2, h 0.4 gives left 0.4, top 0.3, right 0.6, bottom 0.7.
            pred_pos[i][0] = output_xywh[0][index_list[i]][0] - output_xywh[0][index_list[i]][2]/2;
            pred_pos[i][1] = output_xywh[0][index_list[i]][1] - output_xywh[0][index_list[i]][3]/2;
            pred_pos[i][2] = output_xywh[0][index_list[i]][2] + pred_pos[i][0];
            pred_pos[i][3] = output_xywh[0][index_list[i]][3] + pred_pos[i][1];
        }
        //Get cls
        int maxJindex = 0;
        float maxValue = 0f;
        int[] clsID = new int[count];
        float[] confident = new float[count];
        for (int i = 0; i < count; i++) {
            maxJindex = 0;
            maxValue = 0;
            // The strict comparison keeps the lowest class index on ties; because the row already
            // beat the threshold, the winning score here is above 0.4.
            for (int j = 0; j < 9; j++) {
                if (output_score[0][index_list[i]][j] > maxValue) {
                    maxValue = output_score[0][index_list[i]][j];
                    maxJindex = j;
                }
            }
            clsID[i] = maxJindex;
            confident[i] = maxValue;
        }

        // Show the best detections.
        final ArrayList<RecognitionBill> recognitions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {

            final RectF detection =new RectF(
                    pred_pos[i][0], pred_pos[i][1], pred_pos[i][2], pred_pos[i][3]);
            // The id is the class index as text and the title is the label at that index; rows
            // come out in tensor row order, and overlapping boxes are all kept.
            recognitions.add(new RecognitionBill("" + clsID[i], labels.get(clsID[i]), confident[i], detection));

        }
        // Closes the outer recognizeImage section; the three inner sections were already closed,
        // so begin and end calls stay paired.
        Trace.endSection();
        return recognitions;
    }


    @Override
    public void enableStatLogging(final boolean debug) { }

    @Override
    public String getStatString() {
        return "";
    }

    @Override
    public void close() {
        // Nulling the field makes a second close do nothing; recognition must not run after close.
        if (tfLite != null) {
            tfLite.close();
            tfLite = null;
        }
    }

    @Override
    public void setNumThreads(int numThreads) {
        // Only acts while an interpreter is open; the option is stored on tfliteOptions, so each
        // rebuild carries every earlier setting.
        if (tfLite != null) {
            tfliteOptions.setNumThreads(numThreads);
            recreateInterpreter();
        }
    }

    @Override
    public void setUseNNAPI(boolean isChecked) {
        if (tfLite != null) {
            tfliteOptions.setUseNNAPI(isChecked);
            recreateInterpreter();
        }
    }

    private void recreateInterpreter() {
        // The old interpreter is closed before a new one is built from the same mapped model and
        // the updated options.
        tfLite.close();
        tfLite =new Interpreter(tFliteModel, tfliteOptions);
    }


}
