// Stand-in for the maker's speech-model library, in Java. The native model is not part of this
// build: loading only checks that the model file can be read.
package com.smartmobitools.transclib;

import java.io.File;

public class WhisperLoader {

    /** Throws IllegalStateException when the model file is missing, empty or unreadable. */
    public WhisperContext createContextFromFile(String modelPath) {
        File model = new File(modelPath);
        if (!model.isFile() || !model.canRead() || model.length() == 0) {
            throw new IllegalStateException("Cannot load speech model " + modelPath);
        }
        return new WhisperContext();
    }
}
