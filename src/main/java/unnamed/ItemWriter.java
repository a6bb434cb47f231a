/*
 * Declares the writing steps an item offers to a StreamWriter: a header and a body, each also at a
 * given depth; whole-item, list, map, value and name forms; and an end step. Every step may throw
 * IOException.
 */
package unnamed;

import java.io.IOException;

public interface ItemWriter {

    void writeHeader(StreamWriter writer) throws IOException;

    void writeHeaderAt(StreamWriter writer, int depth) throws IOException;

    void writeBody(StreamWriter writer) throws IOException;

    void writeBodyAt(StreamWriter writer, int depth) throws IOException;

    void writeItem(StreamWriter writer) throws IOException;

    void writeList(StreamWriter writer) throws IOException;

    void writeMap(StreamWriter writer) throws IOException;

    void writeValue(StreamWriter writer) throws IOException;

    void writeName(StreamWriter writer) throws IOException;

    void writeEnd(StreamWriter writer) throws IOException;
}
