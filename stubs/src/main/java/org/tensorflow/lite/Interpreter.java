/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter, which no registry serves as a jar
 * that runs on a plain JVM. It runs no network: its model file is text, one row a line, numbers
 * split by white space. A run fills, for each line r, row r of output 0 (float[1][rows][k0]) with
 * the line's first k0 numbers, then row r of output 1 (float[1][rows][k1]) with the next k1, and
 * so on; rows without a line stay 0. It reads no input. An app brings the real TensorFlow Lite.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Interpreter {

    private final List<float[]> rows = new ArrayList<>();
    private boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer text = model.duplicate();
        text.rewind();
        byte[] bytes = new byte[text.remaining()];
        text.get(bytes);
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\\R")) {
            String trimmed = line.trim();
            String[] fields = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
            float[] row = new float[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = Float.parseFloat(fields[i]);
            }
            rows.add(row);
        }
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (closed) {
            throw new IllegalStateException("Interpreter has been closed");
        }
        // Outputs are filled in index order: 0 takes a row's first numbers, 1 the next.
        Iterable<Object> ordered = new TreeMap<>(outputs).values();
        for (int r = 0; r < rows.size(); r++) {
            float[] row = rows.get(r);
            int offset = 0;
            for (Object output : ordered) {
                float[][] table = ((float[][][]) output)[0];
                int width = table.length == 0 ? 0 : table[0].length;
                for (int k = 0; r < table.length && k < width && offset + k < row.length; k++) {
                    table[r][k] = row[offset + k];
                }
                offset += width;
            }
        }
    }

    public void close() {
        closed = true;
    }

    public static class Options {
        /**
         * Both settings are ignored here; TensorFlow Lite's Options passes the thread count and
         * NNAPI choice to the interpreter it builds.
         */
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }
    }
}
