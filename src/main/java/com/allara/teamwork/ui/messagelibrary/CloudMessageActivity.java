/*
 * Passes a conversation's stored messages of type 5, in batches, to
 * CloudContainerHandler.fetchMessages and saves what it returns back to the conversation database.
 * onCreate decodes the conversation from an Intent extra and counts those messages. Tapping the
 * main layout starts a background task that works through the batches and then shows a success or
 * error status. The exporting and exportFinished flags decide what back and up do: ask before
 * cancelling during a run, return RESULT_OK after a run, or simply close before any run.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import unnamed.AccountInfo;
import unnamed.CloudContainerHandler;
import unnamed.ConversationId;
import unnamed.Message;
import unnamed.SessionPreferences;
import unnamed.ServiceLocator;

public class CloudMessageActivity extends BaseActivity
{
    public static final String EXTRA_CHAT_SESSION = "EXTRA_CHAT_SESSION";

    private ConversationId chatSession;
    private AccountInfo account;

    private CloudUploadTask uploadTask;
    private boolean exporting;
    private boolean exportFinished;

    /**
     * Upper bound on the number of messages handed to CloudContainerHandler in one call.
     */
    final private int maxBatchSize = 500;
    /**
     * Counted once in onCreate and shown in countText. The task lowers it batch by batch on the
     * background thread, and it is never recounted.
     */
    private int remainingCount;

    private FrameLayout container;
    private LinearLayout doneLayout;
    private TextView countText;
    private TextView statusText;
    private ProgressBar progressBar;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated gives an empty options menu, so the up arrow set in
        // getProgressDialog is the only toolbar action.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
        {
            // Up follows the same three cases as back: confirm while a run is active, return
            // RESULT_OK once a run has ended, or close plainly before any run.
            if (exporting) {
                confirmCancel();
            } else if (exportFinished) {
                finishWithResult();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.account = SessionPreferences.getCurrentSessionInfo(this);

        Intent intent = getIntent();

        String chatSessionJson = intent.getStringExtra(EXTRA_CHAT_SESSION);
        if (!TextUtils.isEmpty(chatSessionJson)) {
            this.chatSession = ServiceLocator.getJsonHelper().fromJson(chatSessionJson, ConversationId.class);
        }

        setContentView(R.layout.cloud_upload_activity);
        this.remainingCount = getApp().getConversationDb().countMessagesByType(chatSession, 5);

        bindViews();
        getProgressDialog();
    }

    @Override
    public void onBackPressed() {
        if (exporting) {
            confirmCancel();
        } else if (exportFinished) {
            finishWithResult();
        } else {
            super.onBackPressed();
        }

    }

    private void getProgressDialog() {
        // Only sets up the action bar: a title and an up arrow that onOptionsItemSelected handles.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_back_up);
    }

    private void bindViews()
    {
        container = (FrameLayout) findViewById(R.id.main_layout);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task. The layout stays clickable until onUploadFinished
                // turns that off.
                startUpload();
            }
        });

        countText = (TextView)findViewById(R.id.count_text);
        countText.setText(getString(R.string.tx_total_unsent_message, remainingCount));

        statusText = (TextView)findViewById(R.id.status_text);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        doneLayout = (LinearLayout)findViewById(R.id.done_layout);
        doneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
    }

    private void confirmCancel() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.tx_exporting)
                .setPositiveButton(R.string.tx_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(true) may interrupt the background thread, and the loop also
                        // checks isCancelled before each batch. A cancelled AsyncTask does not
                        // call onPostExecute, so the activity is closed here directly with
                        // RESULT_OK.
                        uploadTask.cancel(true);
                        finishWithResult();
                    }
                })
                .setNegativeButton(R.string.tx_proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void finishWithResult() {
        Intent result = new Intent();
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void startUpload() {
        uploadTask = new CloudUploadTask();
        uploadTask.execute();
    }

    private class CloudUploadTask
            extends AsyncTask<Void, Void, Boolean>
    {
        Boolean uploadMessages(Void... v) {
            Boolean modified = false;
            int offset = 0;

            try {
                // Read once, so each pass takes the next slice whether or not earlier batches saved.
                ArrayList<Message> unsent = getApp().getConversationDb().getMessagesByType(chatSession, 5);
                // Any exception ends the loop and returns false, as the messages of that batch and
                // the ones after it were not fetched. The count is already reduced for the batch
                // that failed.
                while (remainingCount > 0) {
                    if (isCancelled()) {
                        return modified;
                    }

                    // For example, with 1,200 messages the batches are 500, 500 and 200 at offsets
                    // 0, 500 and 1,000, and remainingCount falls to 700, 200 and 0.
                    int batchSize = 0;
                    if (remainingCount >= maxBatchSize)
                    {
                        batchSize = maxBatchSize;
                    } else {
                        batchSize = remainingCount;
                    }

                    // Both ends are clamped to the list size. If fewer messages were read than
                    // were counted, the later slices are empty instead of throwing.
                    ArrayList<Message> messages = new ArrayList<>(unsent.subList(Math.min(offset, unsent.size()), Math.min(offset + batchSize, unsent.size())));
                    offset += batchSize;

                    remainingCount -= batchSize;

                    // Each batch is saved right after its call returns, so batches completed
                    // before a cancellation or failure stay saved.
                    ArrayList<Message> result = CloudContainerHandler.fetchMessages(account, messages);
                    boolean saveResult = getApp().getConversationDb().updateMessages(chatSession, result);
                    // True if any batch saved. A run that saves nothing, including one that starts
                    // with a count of 0 and never loops, ends as false and shows the error status.
                    modified = modified || saveResult;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                modified = false;
            }

            return modified;
        }

        @Override
        protected void onPreExecute() {
            // Set on the main thread before doInBackground starts, so a back press during the run
            // goes to confirmCancel.
            exporting = true;
            exportFinished = false;
            statusText.setText(getString(R.string.tx_status_exporting).concat("\u2026"));
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            return uploadMessages(v);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onUploadFinished(result);
        }

        /**
         * Both outcomes end the run the same way. They hide the progress bar, show doneLayout for
         * leaving with RESULT_OK, and make the main layout unclickable so no second run starts.
         * Only the status text and its color differ.
         */
        protected void onUploadFinished(Boolean result) {
            try {
                exporting = false;
                exportFinished = true;
                if (result == true) {
                    statusText.setText(getString(R.string.tx_upload_completed));
                    statusText.setTextColor(Color.parseColor("#00897B"));
                    progressBar.setVisibility(View.GONE);
                    doneLayout.setVisibility(View.VISIBLE);
                    container.setClickable(false);
                } else {
                    statusText.setText(getString(R.string.tx_upload_error));
                    statusText.setTextColor(Color.parseColor("#D32F2F"));
                    progressBar.setVisibility(View.GONE);
                    doneLayout.setVisibility(View.VISIBLE);
                    container.setClickable(false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
