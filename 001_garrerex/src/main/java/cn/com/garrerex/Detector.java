/*
 * Contract shared by the bitmap detectors: whole-image and strip-by-strip recognition, each with
 * an overload taking a sensor orientation and an aspect flag, plus statistics hooks, interpreter
 * tuning and closing.
 */
package cn.com.garrerex;

import android.graphics.Bitmap;

import java.util.List;

public interface Detector<T> {

    List<T> recognizeImageBySplit(Bitmap bitmap);

    List<T> recognizeImageBySplit(Bitmap bitmap, Integer sensorOrientation,boolean MAINTAIN_ASPECT);

    List<T> recognizeImage(Bitmap bitmap);

    List<T> recognizeImage(Bitmap bitmap, Integer sensorOrientation, boolean MAINTAIN_ASPECT);

    void enableStatLogging(final boolean debug);

    String getStatString();

    void close();

    void setNumThreads(int numThreads);

    void setUseNNAPI(boolean isChecked);
}
