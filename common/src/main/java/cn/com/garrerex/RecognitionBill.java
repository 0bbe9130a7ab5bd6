package cn.com.garrerex;

import android.graphics.RectF;

import lombok.Data;

/**
 * One bill detection: the class index as id, its label as title, the class score as confidence,
 * and the box's corners.
 */
@Data
public class RecognitionBill {
    private final String id;
    private final String title;
    private final float confidence;
    private final RectF location;
}
