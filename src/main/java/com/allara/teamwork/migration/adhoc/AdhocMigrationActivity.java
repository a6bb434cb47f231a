/*
 * Runs the migration tasks still pending for the stored app version, then opens MainActivity.
 * onCreate asks AdhocMigrationTasks for tasks; with none it redirects at once, otherwise it shows
 * the progress layout and runs the tasks one after another on a background thread. Each task
 * reports back through MigrationListener. onTaskFinished is called on that background thread; once
 * every task is finished, it records the installed version code and posts the redirect to the main
 * thread, after at least 5000 ms of total task time.
 */
package com.allara.teamwork.migration.adhoc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.MainActivity;

import java.util.ArrayList;

import unnamed.DeviceInfo;
import unnamed.Logger;
import unnamed.SessionPreferences;

public class AdhocMigrationActivity extends AppCompatActivity implements MigrationListener {

    /**
     * Created on the main thread, so runnables posted from the worker thread run on the UI thread.
     */
    private Handler handler = new Handler();;
    private ArrayList<MigrationTask> tasks;

    // Views
    private TextView statusText;
    private TextView detailText;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int appVersion = SessionPreferences.getAppVersionCode(getApplicationContext());
        tasks = AdhocMigrationTasks.createPendingTasks(getApplicationContext(), appVersion, this);
        // createPendingTasks skips target versions at or below the stored version and those
        // already marked done.
        if (tasks == null || tasks.isEmpty()) {
            redirectToMain();
        } else {
            setContentView(R.layout.activity_adhoc_migration);
            bindViews();
            // Start migration task
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Tasks run in list order on this single worker thread.
                    for (MigrationTask task : tasks) {
                        task.run();
                    }
                }
            }).start();
        }
    }

    private void bindViews() {
        statusText = (TextView) findViewById(R.id.status_text);
        detailText = (TextView) findViewById(R.id.detail_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    public void onTaskStarted(MigrationTask task) {
    }

    @Override
    public void onTaskProgress(MigrationTask task, int percent, int index) {
    }

    @Override
    public void onTaskFinished(MigrationTask task) {
        boolean allFinished = true;
        for (MigrationTask t : tasks) {
            // Runs after each task; only the call for the last task sees all of them finished,
            // because MigrationTask sets its flag before notifying.
            if (!t.isFinished()) {
                allFinished = false;
                break;
            }
        }
        // Check if all the migration task is finished
        if (allFinished) {
            // Save the current app version to mark all the migration finished.
            int currentVersion = DeviceInfo.getAppVersionCode(getApplicationContext());
            // After the version code is saved, later launches find no pending targets at or below
            // it.
            SessionPreferences.setAppVersionCode(getApplicationContext(), currentVersion);

            // Check minimum migration duration
            long totalDuration = 0;
            for (MigrationTask t : tasks) {
                totalDuration += t.getDuration();
            }
            // Uses the summed task durations, not wall-clock time: tasks of 1200 ms and 800 ms
            // total 2000 ms, so the redirect is delayed by 3000 ms.
            if (totalDuration >= 5000) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        redirectToMain();
                    }
                });
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        redirectToMain();
                    }
                }, 5000 - totalDuration);
            }
        }
    }

    @Override
    public void onTaskFailed(MigrationTask task) {
    }

    private void redirectToMain() {
        Logger.info("AdhocMigrationActivity", "Redirect to Main");
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
