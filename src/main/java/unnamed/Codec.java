/*
 * Declares a contract for encoding content into byte buffers, byte or char arrays and streams and
 * decoding from them, with each call returning an int, plus accessors for bytes, text, chars and
 * length.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface Codec {

  byte[] getEncoded();

  int encode(ByteBuffer buf);

  int encode(byte[] buf, int offset);

  int encode(char[] buf, int offset);

  int encode(OutputStream stream) throws IOException;

  int decode(ByteBuffer buf);

  int decode(byte[] buf, int offset);

  int decode(char[] buf, int offset);

  int decode(OutputStream stream) throws IOException;

  byte[] getBytes();

  String getText();

  char[] getChars();

  int length();
}
