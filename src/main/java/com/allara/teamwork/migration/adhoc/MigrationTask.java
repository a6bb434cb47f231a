/*
 * Base unit of migration work: subclasses put their work in execute, and run times it and reports
 * to the listener. A task is marked finished, and its version recorded as done in
 * SessionPreferences, even when execute throws. A failed task is therefore reported through
 * onTaskFailed but not run again.
 */
package com.allara.teamwork.migration.adhoc;

import android.content.Context;

import unnamed.SessionPreferences;

public class MigrationTask implements Runnable {
    protected int version;
    private long startTime;
    private long endTime;
    protected Context context;
    protected MigrationListener listener;
    private boolean finished = false;
    protected boolean enabled = true;

    public MigrationTask(int version, Context context, MigrationListener listener) {
        this.version = version;
        this.context = context;
        this.listener = listener;
    }

    public void execute() {}

    @Override
    public void run() {
        if (listener != null) {
            listener.onTaskStarted(this);
        }
        startTime = System.currentTimeMillis();
        try {
            execute();
        } catch (Exception e) {
            if (listener != null) {
                listener.onTaskFailed(this);
            }
        }
        endTime = System.currentTimeMillis();
        // Set before onTaskFinished, so a listener scanning all tasks sees this one as finished.
        finished = true;
        SessionPreferences.setMigrationDone(context, version, true);
        if (listener != null) {
            listener.onTaskFinished(this);
        }
    }

    public int getVersion() {
        return version;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Returns 0 until run has completed, since both timestamps start at 0.
     */
    public long getDuration() {
        return endTime - startTime;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
