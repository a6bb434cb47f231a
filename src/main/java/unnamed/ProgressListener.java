/*
 * Callbacks for an operation's start, float progress, int error code and stop.
 */
package unnamed;

public interface ProgressListener {
    void onStart();
    void onProgress(float progress);
    void onError(int code);
    void onStop();
}
