/*
 * Moves each account's data folder from the old Account_<id> location under the app root to the
 * path that StoragePaths.getAccountPath returns, for every id in the SessionPreferences accounts
 * map.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.migration.adhoc.MigrationListener;
import com.allara.teamwork.migration.adhoc.MigrationTask;

import java.io.File;
import java.util.Map;

public class StorageFolderMigrationTask extends MigrationTask {
    public StorageFolderMigrationTask(int fromVersion, Context context, MigrationListener listener) {
        super(fromVersion, context, listener);
    }

    /**
     * For example, id 42 gives <app root>/Account_42. The folder is created first when it is
     * absent, and the result of mkdir is ignored.
     */
    public String buildAccountFolderPath(Context context, int accountId) {
        String dirname = String.format("Account_%s", Integer.toString(accountId));
        String accountFolder = StoragePaths.getAppRootDir(context) + File.separator + dirname;
        File folderFile = new File(accountFolder);
        if (!folderFile.exists()) {
            folderFile.mkdir();
        }
        return accountFolder;
    }

    @Override
    public void execute() {
        try {
            Map<Integer, Account> entries = SessionPreferences.getAccountsMap(context);
            for (Map.Entry<Integer, Account> entry : entries.entrySet()) {
                int accountTbId = entry.getKey().intValue();
                Account account = entry.getValue();
                Logger.debug("StorageFolderMigrationTask", "accountTbId: " + accountTbId);

                File oldFolder = new File(buildAccountFolderPath(context, accountTbId));
                String newFolderPath = StoragePaths.getAccountPath(context, accountTbId);
                File newFolder = new File(newFolderPath);
                // Because the old path comes from buildAccountFolderPath, a missing old folder is
                // created empty before this rename runs; the boolean returned by renameTo is not
                // checked.
                oldFolder.renameTo(newFolder);
            }
        } catch (Exception ex) {
            // Any exception ends the loop, so accounts after the failing one are not moved.
            ex.printStackTrace();
        }
    }
}
