/*
 * Common contract for the TensorFlow Lite detectors: turn a bitmap into a list of results of type
 * T, plus tuning, statistics and close hooks.
 */
package cn.com.garrerex;

import android.graphics.Bitmap;

import java.util.List;

/** Generic interface for interacting with different recognition engines. */
public interface Detector<T> {

    List<T> recognizeImage(final Bitmap bitmap);

    List<T> recognizeImage(final Bitmap bitmap, final Integer sensorOrientation,final boolean maintainaspect);

    void enableStatLogging(final boolean debug);

    String getStatString();

    void close();

    void setNumThreads(int num_threads);

    void setUseNNAPI(boolean isChecked);

}
