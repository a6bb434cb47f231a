/*
 * Paging progress for a message list: whether a load is running, the current and total page
 * counts, how many items have loaded, and whether the end was reached or the last load failed.
 */
package unnamed;

public class PagingState extends MessageFlags {
    private boolean loading;
    private int currentPage;
    private int totalPages;
    private int loadedCount;
    private boolean endReached;
    private boolean failed;

    /**
     * Starts at page 1 with zero totals and all flags false, so the first load asks for page 1.
     */
    public PagingState() {
        loading = false;
        currentPage = 1;
        totalPages = 0;
        loadedCount = 0;
        endReached = false;
        failed = false;
    }

    /**
     * The loading flag, the page numbers and the loaded count are read and written under the
     * instance lock; the end and failure flags are not.
     */
    public synchronized boolean isLoading() {
        return loading;
    }

    public synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    public synchronized int getCurrentPage() {
        return currentPage;
    }

    public synchronized void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public synchronized int getTotalPages() {
        return totalPages;
    }

    public synchronized void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public synchronized int getLoadedCount() {
        return loadedCount;
    }

    public synchronized void setLoadedCount(int loadedCount) {
        this.loadedCount = loadedCount;
    }

    public boolean isEndReached() {
        return endReached;
    }

    public void setEndReached(boolean endReached) {
        this.endReached = endReached;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
