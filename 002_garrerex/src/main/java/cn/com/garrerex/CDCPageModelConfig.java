/*
 * Holds the three settings a detector is built from: an input edge length, the model file name and
 * the label file name. It is a plain bean with value equality, and the detectors' create methods
 * read it once.
 */
package cn.com.garrerex;

public class CDCPageModelConfig {
    /**
     * These key strings are for outside code; nothing in this class reads them.
     */
    public static final String INPUT_SIZE = "model.input_size";
    public static final String MODEL_NAME = "model_name";
    public static final String MODEL_CLASS = "model_class";

    public int getInputSize() {
        return inputSize;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelClass() {
        return modelClass;
    }

    public void setInputSize(int inputSize) {
        this.inputSize = inputSize;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setModelClass(String modelClass) {
        this.modelClass = modelClass;
    }

    /**
     * Equal only when input size, model name and model class all match, with two null names
     * counting as equal; the other side's canEqual must also accept this object, which keeps
     * equality symmetric when subclasses exist.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CDCPageModelConfig)) return false;
        final CDCPageModelConfig other = (CDCPageModelConfig) o;
        if (!other.canEqual(this)) return false;
        if (this.getInputSize() != other.getInputSize()) return false;
        final Object thisModelName = this.getModelName();
        final Object otherModelName = other.getModelName();
        if (thisModelName == null ? otherModelName != null : !thisModelName.equals(otherModelName)) return false;
        final Object thisModelClass = this.getModelClass();
        final Object otherModelClass = other.getModelClass();
        if (thisModelClass == null ? otherModelClass != null : !thisModelClass.equals(otherModelClass)) return false;
        return true;
    }

    /**
     * A subclass that adds fields can override this to refuse equality with a plain
     * CDCPageModelConfig.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CDCPageModelConfig;
    }

    /**
     * Folds fields with multiplier 59 and uses 43 for a null string; e.g. inputSize 320 with both
     * names null gives 1*59+320=379, then 379*59+43=22404, then 22404*59+43=1321879.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getInputSize();
        final Object modelName = this.getModelName();
        result = result * PRIME + (modelName == null ? 43 : modelName.hashCode());
        final Object modelClass = this.getModelClass();
        result = result * PRIME + (modelClass == null ? 43 : modelClass.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "CDCPageModelConfig(inputSize=" + this.getInputSize() + ", modelName=" + this.getModelName() + ", modelClass=" + this.getModelClass() + ")";
    }

    private int inputSize;
    private String modelName;
    private String modelClass;
}
