/*
 * Holds the four values of one in-memory file part, fixed at construction, for a multipart upload.
 */
package unnamed;

/**
 * One file part of a multipart request whose content is already in memory, such as a compressed
 * photo: the form field name, the file name and content type sent with it, and the bytes.
 */
public class ByteFilePart {

    private String name;
    private String fileName;
    private String contentType;
    private byte[] bytes;

    public ByteFilePart(String name, String fileName, String contentType, byte[] bytes) {
        this.name = name;
        this.fileName = fileName;
        this.contentType = contentType;
        // The array is kept as given, not copied, so changing it after construction changes what
        // is sent.
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
