/*
 * Holds the values one file part of a multipart upload needs, and nothing is checked or read from
 * disk here. Only the file path can change after construction, through setFilePath; the other four
 * values stay as built.
 */
package unnamed;

/**
 * One file part of a multipart upload: the form field name, the file name sent, its content
 * type and the local file. encrypted tells that the local file is an encrypted cache copy, to be
 * decrypted before it is sent.
 */
public class UploadPart {
    private String name;
    private String fileName;
    private String contentType;
    private String filePath;
    /**
     * Only records the flag; no decryption happens in this class.
     */
    private boolean encrypted;

    public UploadPart(String name, String fileName, String contentType, String filePath, boolean encrypted) {
        this.name = name;
        this.fileName = fileName;
        this.contentType = contentType;
        this.filePath = filePath;
        this.encrypted = encrypted;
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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
