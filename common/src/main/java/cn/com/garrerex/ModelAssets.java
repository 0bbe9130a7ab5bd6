package cn.com.garrerex;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads a detector's assets. Each part's PageHelper extends it and fills its own
 * CDCPageModelConfig from {@link #loadProperties}. A missing asset throws an IOException.
 */
public class ModelAssets {

    /**
     * Protected so each part's PageHelper can extend it.
     */
    protected ModelAssets() {
    }

    protected static Properties loadProperties(AssetManager assets, String fileName) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = assets.open(fileName)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Maps the model read-only; the asset must be stored uncompressed for openFd to reach it.
     */
    public static MappedByteBuffer loadModelFile(AssetManager assets, String modelFilename) throws IOException {
        try (AssetFileDescriptor fileDescriptor = assets.openFd(modelFilename)) {
            FileChannel fileChannel = new FileInputStream(fileDescriptor.getFileDescriptor()).getChannel();
            // The asset lies within the package file, so the mapping starts at its offset and
            // spans its declared length; a mapping stays valid after its channel and descriptor
            // close.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, fileDescriptor.getStartOffset(), fileDescriptor.getDeclaredLength());
        }
    }

    /**
     * The labels, one a line: a class index picks the line of that number.
     */
    public static List<String> loadLabelFile(AssetManager assets, String labelFilename) throws IOException {
        List<String> labels = new ArrayList<>();
        // Read as UTF-8, unlike the properties file.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(labelFilename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are kept too, so every index keeps matching its line number.
                labels.add(line);
            }
        }
        return labels;
    }
}
