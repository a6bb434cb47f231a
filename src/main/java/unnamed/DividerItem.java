/*
 * A row model whose only state is the loading flag, which is false until set.
 */
package unnamed;

/**
 * The "load more" row at the top of the list; loading while an older page is read.
 */
public class DividerItem extends ChatItem {
    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
