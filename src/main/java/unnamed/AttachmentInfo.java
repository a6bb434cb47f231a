/*
 * Holds one attachment's description. Every field is set once by the constructor without checks,
 * and there are no setters, so afterwards the fields are only read through the getters.
 */
package unnamed;

/**
 * A file picked or shared to be sent: its name, size, MIME type, extension, local copy, the
 * thumbnail made of it (the first page of a PDF) and that thumbnail's metadata.
 */
public class AttachmentInfo {
    private String fileName;
    /**
     * A long, so sizes beyond the int range fit.
     */
    private long size;
    private String mimeType;
    private String extension;
    private String path;
    private String details;
    private String metadata;

    /**
     * Arguments follow the field order; path, details and metadata are all strings, so swapping
     * two of them still compiles.
     */
    public AttachmentInfo(String fileName, long size, String mimeType, String extension, String path, String details, String metadata) {
        this.fileName = fileName;
        this.size = size;
        this.mimeType = mimeType;
        this.extension = extension;
        this.path = path;
        this.details = details;
        this.metadata = metadata;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public String getPath() {
        return path;
    }

    /**
     * The thumbnail's path.
     */
    public String getDetails() {
        return details;
    }

    public String getMetadata() {
        return metadata;
    }
}
