/*
 * Callback given the clicked view and its position in the list.
 */
package unnamed;

import android.view.View;

public interface OnItemClickListener2 {
    void onItemClick(View view, int position);
}
