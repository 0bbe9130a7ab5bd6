package cn.com.garrerex;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.Properties;

/**
 * Loads this part's assets: its CDCPageModelConfig from a properties asset, and, through
 * ModelAssets, the model and labels that it names.
 */
public class PageHelper extends ModelAssets {

    /**
     * Holds only static loading; it is never instantiated.
     */
    private PageHelper() {
    }

    /**
     * Reads model.input_size, model.name, model.class and model.sub_height; a config without
     * model.sub_height, such as a bill model's, leaves it 0.
     */
    public static CDCPageModelConfig loadConfig(AssetManager assets, String propertiesName) throws IOException {
        Properties properties = loadProperties(assets, propertiesName);
        CDCPageModelConfig config = new CDCPageModelConfig();
        // A missing or non-numeric model.input_size throws NumberFormatException, not IOException.
        config.setInputSize(Integer.parseInt(properties.getProperty(CDCPageModelConfig.INPUT_SIZE)));
        config.setModelName(properties.getProperty(CDCPageModelConfig.MODEL_NAME));
        config.setModelClass(properties.getProperty(CDCPageModelConfig.MODEL_CLASS));
        // The default is the string "0", so parseInt still runs; a present but blank value throws.
        config.setSubHeight(Integer.parseInt(properties.getProperty(CDCPageModelConfig.SUB_HEIGHT, "0")));
        return config;
    }
}
