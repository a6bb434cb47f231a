/*
 * A migration task that is disabled when created; its execute takes about ten seconds and reports
 * progress steps 1 through 100 of 100, one after each 100 ms pause.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.migration.adhoc.MigrationListener;
import com.allara.teamwork.migration.adhoc.MigrationTask;

public class ProgressMigrationTask extends MigrationTask {
    public ProgressMigrationTask(int fromVersion, Context context, MigrationListener listener) {
        super(fromVersion, context, listener);
        this.enabled = false;
    }

    @Override
    public void execute() {
        for (int i = 0; i < 100; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Without a listener, the loop still sleeps through all 100 steps.
            if (listener != null) {
                listener.onTaskProgress(this, i + 1, 100);
            }
        }
    }
}
