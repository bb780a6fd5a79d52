/*
 * Extends the JDK pipe with a larger buffer and a row counter the writer bumps itself.
 */
package com.drararix.schema.metadata;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * A pipe whose buffer holds a whole batch of COPY rows: the writer fills it from the same thread
 * before anyone reads, so it is sized to the batch. It also counts the rows written.
 */
public class LargeBufferInputStream extends PipedInputStream {

    private int rowNum = 0;

    public LargeBufferInputStream(int bufferSize) {
        super(bufferSize);
    }

    public void addRowNum() {
        // Counts only what callers report; writes to the pipe do not change it.
        rowNum++;
    }

    public int getRowNum() {
        return rowNum;
    }

    /** The bytes now in the buffer. */
    public int getLength() throws IOException {
        // What available() reports: written bytes not yet read.
        return available();
    }
}
