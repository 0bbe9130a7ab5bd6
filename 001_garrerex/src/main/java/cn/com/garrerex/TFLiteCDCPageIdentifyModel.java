/*
 * Detects regions in a possibly tall bitmap with a TensorFlow Lite model and returns
 * RecognitionCDC results in that bitmap's pixels. create loads the settings, model and labels,
 * builds the interpreter, and allocates an input buffer, a pixel array and a square scratch bitmap
 * that all calls reuse. recognizeImageBySplit cuts the bitmap into strips of subHeight rows, runs
 * recognizeImage on the first and last strip only, and shifts their boxes down by each strip's
 * offset. recognizeImage fits its input into the model square and runs the interpreter. It keeps
 * rows whose best class score beats the threshold, orders them by confidence, drops overlaps and
 * scales the survivors back.
 */
package cn.com.garrerex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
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

    private static final int NUM_DETECTIONS = 2535;
    private static final int NUM_THREADS = 4;
    private static final float IMAGE_STD = 255.0f;

    private CDCPageModelConfig config;
    private boolean isModelQuantized;
    private int inputSize;
    /**
     * Strip height in source pixels; create overwrites the 400 default with the configured value,
     * which must be positive because the split divides by it.
     */
    private int subHeight = 400;
    private MappedByteBuffer tFliteModel;
    private Interpreter.Options tfliteOptions;

    private final List<String> labels = new ArrayList<>();

    private int[] intValues;
    private float[][][] output_xywh; // box
    private float[][][] output_score; // class scores
    /**
     * A row is kept only if its best class score is strictly above 0.4.
     */
    private float scoreThreshold = 0.4f;
    /**
     * A lower-confidence box is dropped when its intersection-over-union with an earlier kept box
     * is 0.5 or more.
     */
    private float nmsThreshold = 0.5f;
    private ByteBuffer imgData;
    private Interpreter tfLite;
    private Bitmap pageBitmap = null;

    private TFLiteCDCPageIdentifyModel() {

    }

    public static Detector create(Context context,String propertiesname,boolean isQuantized) throws IOException {

        final TFLiteCDCPageIdentifyModel d = new TFLiteCDCPageIdentifyModel();
        d.config = PageHelper.loadConfig(context.getAssets(),propertiesname);

        MappedByteBuffer tFliteModel = PageHelper.loadModelFile(context.getAssets(), d.config.getModelName());
        d.labels.addAll(PageHelper.loadLabelFile(context.getAssets(), d.config.getModelClass()));
        d.inputSize = d.config.getInputSize();
        d.subHeight = d.config.getSubHeight();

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

        d.isModelQuantized = isQuantized;
        int numBytesPerChannel;
        if (isQuantized) {
            numBytesPerChannel = 1;
        } else {
            numBytesPerChannel = 4;
        }
        // Holds one square RGB image, with one byte per channel when quantized or a four-byte
        // float otherwise: a float model at size 320 needs 320 * 320 * 3 * 4 = 1,228,800 bytes.
        d.imgData = ByteBuffer.allocateDirect(1 * d.inputSize * d.inputSize * 3 * numBytesPerChannel);
        d.imgData.order(ByteOrder.nativeOrder());
        d.intValues = new int[d.inputSize * d.inputSize];

        d.output_xywh = new float[1][NUM_DETECTIONS][4];
        d.output_score = new float[1][NUM_DETECTIONS][9];

        d.pageBitmap = Bitmap.createBitmap(d.inputSize, d.inputSize, Bitmap.Config.ARGB_8888);

        return d;
    }


    @Override
    public List<RecognitionCDC> recognizeImageBySplit(Bitmap bitmap) {
        return recognizeImageBySplit(bitmap,0,false);
    }

    @Override
    public List<RecognitionCDC> recognizeImageBySplit(Bitmap bitmap, Integer sensorOrientation, boolean MAINTAIN_ASPECT) {

        // The strip count is the height divided by subHeight, rounded down but at least 1: height
        // 1000 with subHeight 400 gives 2, and height 300 gives 1.
        int countSubMat = (bitmap.getHeight() / subHeight) == 0?1:(bitmap.getHeight() / subHeight);

        List<RecognitionCDC> recognitionCDCList = new ArrayList<>();

        for(int i = 0;i<countSubMat;i++){

            // only the first and the last strip are recognized
            if (i != 0 && i != countSubMat-1){
                continue;
            }
            // The last strip also takes the leftover rows: for height 1000 and subHeight 400,
            // strip 0 is 400 rows and strip 1 is 600; a single strip covers the whole bitmap.
            Bitmap subBitmap = Bitmap.createBitmap(bitmap.getWidth(), i == countSubMat-1?bitmap.getHeight()-i*subHeight:subHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(subBitmap);

            // The source and destination rectangles have the same size, so the rows from subHeight
            // * i onward are copied one to one into the strip.
            canvas.drawBitmap(bitmap,
                    new Rect(0, subHeight*i, bitmap.getWidth(), i == countSubMat-1? bitmap.getHeight() : subHeight*(i+1)),
                    new Rect(0, 0, subBitmap.getWidth(), subBitmap.getHeight()), null);


            // recognizeImage reuses the shared scratch state, so strips run one after another; its
            // boxes come back in strip pixels.
            List<RecognitionCDC> resultInfo = recognizeImage(subBitmap,sensorOrientation,MAINTAIN_ASPECT);
            // A box with top 50 in strip 1 of 400-row strips moves to top 450; left and right need
            // no shift because strips span the full width.
            for(int j =0;j<resultInfo.size();j++){
                //subBitmap start y position: subHeight*i
                resultInfo.get(j).getLocation().top +=(i*subHeight);
                resultInfo.get(j).getLocation().bottom +=(i*subHeight);
            }

            // The result is the first strip's boxes followed by the last strip's, with no
            // suppression across strips; a single strip is processed once because it is both first
            // and last.
            recognitionCDCList.addAll(resultInfo);
        }

        return recognitionCDCList;
    }

    @Override
    public List<RecognitionCDC> recognizeImage(final Bitmap bitmap) {
        return recognizeImage(bitmap,0,false);
    }

    @Override
    public List<RecognitionCDC> recognizeImage(Bitmap bitmap, Integer sensorOrientation,boolean MAINTAIN_ASPECT) {

        Integer INPUT_SIZE = inputSize; // width = height
        Log.d(TAG, "start to resize bitmap");
        final Matrix frameToCropTransform =ImageUtils.getTransformationMatrix(
                bitmap.getWidth(), bitmap.getHeight(),
                INPUT_SIZE, INPUT_SIZE,
                sensorOrientation, MAINTAIN_ASPECT);
        Canvas canvas = new Canvas(pageBitmap);
        canvas.drawBitmap(bitmap, frameToCropTransform, null);
        pageBitmap.getPixels(intValues, 0, pageBitmap.getWidth(), 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight());

        imgData.rewind();
        for (int i = 0; i < INPUT_SIZE; ++i) {
            for (int j = 0; j < INPUT_SIZE; ++j) {
                int pixelValue = intValues[i * INPUT_SIZE + j];
                // Bits 16 to 23, 8 to 15 and 0 to 7 of each ARGB pixel are red, green and blue,
                // and alpha is dropped; float channels are divided by 255, so 204 becomes 0.8.
                if (isModelQuantized) {
                    // Quantized model
                    imgData.put((byte) ((pixelValue >> 16) & 0xFF));
                    imgData.put((byte) ((pixelValue >> 8) & 0xFF));
                    imgData.put((byte) (pixelValue & 0xFF));
                } else { // Float model
                    imgData.putFloat((((pixelValue >> 16) & 0xFF)) / IMAGE_STD);
                    imgData.putFloat((((pixelValue >> 8) & 0xFF)) / IMAGE_STD);
                    imgData.putFloat(((pixelValue & 0xFF)) / IMAGE_STD);
                }
            }
        }

        // Run the inference call.
        output_xywh = new float[1][NUM_DETECTIONS][4];
        output_score= new float[1][NUM_DETECTIONS][9];

        Object[] inputArray = {imgData};
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, output_xywh);
        // Key 0 receives the box for each row and key 1 its nine class scores.
        outputMap.put(1, output_score);

        tfLite.runForMultipleInputsOutputs( inputArray, outputMap);

        int[] index_list = new int[NUM_DETECTIONS];
        for (int i=0;i<NUM_DETECTIONS;i++) {
            index_list[i] = -1;
        }

        int index = 0;
        int count = 0; float s_max = 0.0f;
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
            // Center x, y, width and height become left, top, right and bottom: 160, 120, 40, 60
            // gives 140, 90, 180, 150.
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
            for (int j = 0; j < 9; j++) {
                if (output_score[0][index_list[i]][j] > maxValue) {
                    maxValue = output_score[0][index_list[i]][j];
                    maxJindex = j;
                }
            }
            clsID[i] = maxJindex;
            confident[i] = maxValue;
        }

        // indexArray is a permutation of candidate numbers; after sorting, position p holds the
        // candidate with the p-th highest confidence, and all later steps read through it.
        int[] indexArray = new int[count];


        for (int i=0;i<count;i++){
            indexArray[i] = i;
        }

        // sort detection indices by descending confidence
        for(int i=0;i<count;i++){
            // Each pass finds the largest confidence from position i on and swaps it to i;
            // confidences 0.5, 0.9, 0.7 give the order 1, 2, 0.
            float tmpMaxConfident = confident[indexArray[i]];

            int tmpMaxIndex = i;
            for(int j = i;j<count;j++){
                if (confident[indexArray[j]]>tmpMaxConfident){
                    tmpMaxConfident = confident[indexArray[j]];
                    tmpMaxIndex = j;
                }
            }

            // The guard matters: XOR-swapping a slot with itself would zero it.
            if (tmpMaxIndex != i){
                indexArray[i] = indexArray[i] ^ indexArray[tmpMaxIndex];
                indexArray[tmpMaxIndex] = indexArray[i] ^ indexArray[tmpMaxIndex];
                indexArray[i] = indexArray[i] ^ indexArray[tmpMaxIndex];
            }

        }

        float left, top, right, bottom;
        float w, h;
        float overlapArea;

        float areaJ, areaI;

        // non-maximum suppression
        List<Integer> delIndex = new ArrayList<>();

        // Works on sorted positions: position i is marked in delIndex if it overlaps any earlier
        // unmarked position by at least nmsThreshold, so a box is kept only when no
        // higher-confidence kept box overlaps it that much.
        for (int i = 1; i < count; i++) {
            for (int j = 0; j < i; j++) {

                if (delIndex.contains(j)){
                    continue;
                }else{
                    left = Math.max(pred_pos[indexArray[j]][0], pred_pos[indexArray[i]][0]);
                    top = Math.max(pred_pos[indexArray[j]][1], pred_pos[indexArray[i]][1]);
                    right = Math.min(pred_pos[indexArray[j]][2], pred_pos[indexArray[i]][2]);
                    bottom = Math.min(pred_pos[indexArray[j]][3], pred_pos[indexArray[i]][3]);
                    // Clamping at zero gives disjoint boxes an overlap of 0 instead of a negative
                    // area.
                    w = Math.max(0.0f, right - left);
                    h = Math.max(0.0f, bottom - top);

                    overlapArea = w * h;

                    areaJ = (pred_pos[indexArray[j]][2] - pred_pos[indexArray[j]][0]) * (pred_pos[indexArray[j]][3] - pred_pos[indexArray[j]][1]);
                    areaI = (pred_pos[indexArray[i]][2] - pred_pos[indexArray[i]][0]) * (pred_pos[indexArray[i]][3] - pred_pos[indexArray[i]][1]);

                    // Intersection over union: boxes 0,0,2,2 and 1,0,3,2 overlap by 2 out of 4 + 4
                    // - 2 = 6, giving 0.33, which is below 0.5, so both stay.
                    overlapArea = overlapArea / (areaJ + areaI - overlapArea);

                    if (overlapArea >= nmsThreshold) {
                        delIndex.add(i);
                    }
                }
            }
        }

        // Show the best detections, scaled to the bitmap size.
        final ArrayList<RecognitionCDC> recognitions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {

            if (delIndex.contains(i)){
                continue;
            }

            // Box coordinates are in model-square pixels and are stretched per axis to the input
            // bitmap: with inputSize 320 and a 640 by 400 strip, x 100 becomes 200 and y 80
            // becomes 100.
            final RectF detection =new RectF(
                    pred_pos[indexArray[i]][0]*bitmap.getWidth() / inputSize, pred_pos[indexArray[i]][1]*bitmap.getHeight() / inputSize,
                    pred_pos[indexArray[i]][2]*bitmap.getWidth() / inputSize, pred_pos[indexArray[i]][3]*bitmap.getHeight() / inputSize);

            // Results follow descending confidence, each carrying its class index as text and the
            // label at that index.
            recognitions.add(new RecognitionCDC("" + clsID[indexArray[i]], labels.get(clsID[indexArray[i]]), confident[indexArray[i]], detection));
        }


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
        if (tfLite != null) {
            tfLite.close();
            tfLite = null;
        }
    }

    @Override
    public void setNumThreads(int numThreads) {
        // Only acts while an interpreter is open; settings accumulate on tfliteOptions, so the
        // rebuild keeps earlier ones.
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
        tfLite.close();
        tfLite =new Interpreter(tFliteModel, tfliteOptions);
    }


}
