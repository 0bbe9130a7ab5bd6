/*
 * Holds the settings the detectors read: model input side, model and label asset names and strip
 * height. The constants are their key strings, and Lombok @Data generates the accessors.
 */
package cn.com.garrerex;

import lombok.Data;

@Data
public class CDCPageModelConfig {
    public static final String INPUT_SIZE = "model.input_size";
    public static final String MODEL_NAME = "model.name";
    public static final String MODEL_CLASS = "model.class";
    public static final String SUB_HEIGHT = "model.sub_height";

    private int inputSize;
    private String modelName;
    private String modelClass;
    private int subHeight;
}
