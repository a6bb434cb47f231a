package com.allara.teamwork.migration.adhoc;

/**
 * Told by a {@link MigrationTask} as it runs (on the thread that runs it).
 */
public interface MigrationListener {

    void onTaskStarted(MigrationTask task);

    /** The task's progress: step {@code percent} of {@code index} steps. */
    void onTaskProgress(MigrationTask task, int percent, int index);

    void onTaskFinished(MigrationTask task);

    void onTaskFailed(MigrationTask task);
}
