/*
 * Holds what is known about one file chosen for sending: where it came from, where the working
 * copy to process lives, and the name, MIME type and preview name and description to attach. It is
 * a plain mutable holder; the one-argument constructor sets only the original path and leaves
 * every other field null.
 */
package unnamed;

public class FileInfo {

    /**
     * The path as first given. It is kept apart from filePath, which the sending tasks read as the
     * file to process.
     */
    private String originalPath;

    //待处理文件的路径
    private String filePath;
    private String fileName;
    private String mimeType;

    //每个图片都有自己的preview
    private String previewName;
    private String previewDescription;

    public FileInfo(String originalPath) {
        this.originalPath = originalPath;
    }

    public FileInfo(String originalPath, String filePath, String fileName, String mimeType, String previewName, String previewDescription) {
        this.originalPath = originalPath;
        this.filePath = filePath;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.previewName = previewName;
        this.previewDescription = previewDescription;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getPreviewName() {
        return previewName;
    }

    public void setPreviewName(String previewName) {
        this.previewName = previewName;
    }

    public String getPreviewDescription() {
        return previewDescription;
    }

    public void setPreviewDescription(String previewDescription) {
        this.previewDescription = previewDescription;
    }
}
