package com.allara.teamwork.migration.adhoc;

import android.content.Context;

import java.util.ArrayList;

import unnamed.SessionPreferences;
import unnamed.StorageFolderMigrationTask;

/**
 * Creates the migration tasks that are still pending for the installed app version.
 */
public class AdhocMigrationTasks {

    /**
     * A task is pending when its version is above the stored app version and it is not marked
     * done. For example, a stored version of 150 makes 200 pending, while 200 or above does not.
     */
    public static final int TARGET_VERSION = 200;

    /**
     * Versions that have a migration task.
     */
    public static final int[] TARGET_VERSIONS = {
            TARGET_VERSION
    };

    /**
     * Check if there is any pending migration
     */
    public static boolean hasPendingMigrations(Context context, int currentVersion) {
        boolean pending = false;
        for (final int targetVersion : TARGET_VERSIONS) {
            if (targetVersion > currentVersion
                    && !SessionPreferences.isMigrationDone(context, targetVersion)) {
                pending = true;
                break;
            }
        }
        return pending;
    }

    /**
     * Creates all the migration tasks needed
     */
    public static ArrayList<MigrationTask> createPendingTasks(Context context, int currentVersion, MigrationListener listener) {
        ArrayList<MigrationTask> tasks = new ArrayList<>();

        for (final int targetVersion : TARGET_VERSIONS) {

            // Skip finished migration
            if (targetVersion <= currentVersion
                    || SessionPreferences.isMigrationDone(context, targetVersion)) {
                continue;
            }

            MigrationTask task;
            // A version in TARGET_VERSIONS with no case here gives no task, so it is silently
            // skipped.
            switch (targetVersion) {
                case TARGET_VERSION:
                    task = new StorageFolderMigrationTask(targetVersion, context, listener);
                    break;
                default:
                    task = null;
            }

            if (task != null) {
                tasks.add(task);
            }
        }

        return tasks;
    }
}
