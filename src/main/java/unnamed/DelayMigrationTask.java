/*
 * A migration task that is enabled when created; its execute only logs the version it was given
 * and then blocks the calling thread for five seconds.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.migration.adhoc.MigrationListener;
import com.allara.teamwork.migration.adhoc.MigrationTask;

public class DelayMigrationTask extends MigrationTask {
    public DelayMigrationTask(int fromVersion, Context context, MigrationListener listener) {
        super(fromVersion, context, listener);
        this.enabled = true;
    }

    @Override
    public void execute() {
        Logger.debug("MigrationTest", "Migrate with Task: " + version);
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            // An interruption is printed and otherwise ignored.
            e.printStackTrace();
        }
    }
}
