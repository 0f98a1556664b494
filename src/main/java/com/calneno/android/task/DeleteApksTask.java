/*
 * Deletes a list of files in the background while an ActionDialog shows progress. Each item is
 * marked IN_PROGRESS, deleted through FileUtils, then marked SUCCESS or FAILED and published, so
 * that onProgressUpdate can show its label and icon and move the bar forward. Whether the run
 * finishes or is cancelled, resetUi restores the dialog's title, icon and progress bar and clears
 * deleteStarted. Only a normal finish switches the dialog to the OK layout.
 */
package com.calneno.android.task;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calneno.android.R;
import com.calneno.android.ui.dialog.app.ActionDialog;
import com.calneno.android.model.TaskConstants;
import com.calneno.android.model.TaskItem;
import com.calneno.android.util.FileUtils;

import java.util.List;

public class DeleteApksTask extends AsyncTask<Void, TaskItem, Boolean>
{
    int total;
    int processed;
    int deleted;
    ImageView iconView;
    TextView titleView;
    ProgressBar progressBar;
    ActionDialog fragment;
    RecyclerView recyclerView;
    List<TaskItem> items;

    public DeleteApksTask(ActionDialog fragment, List<TaskItem> items)
    {
        this.fragment = fragment;
        this.items = items;
        this.deleted = 0;
        this.processed = 0;
        this.total = items.size();
        this.iconView = this.fragment.getIconView();
        this.titleView = this.fragment.getTitleView();
        this.progressBar = this.fragment.getProgressBar();
        recyclerView = this.fragment.getRecyclerView();
    }

    private void resetUi()
    {
        fragment.deleteStarted = false;
        titleView.setText(R.string.menu_delete);
        iconView.setImageResource(R.drawable.ic_menu_delete);
        progressBar.setVisibility(View.GONE);
        // The dialog's target is told only when at least one file was removed. Because this also
        // runs on cancel, a cancelled run that removed files still notifies it.
        if (deleted > 0) {
            fragment.notifyTargetResult(1);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        for (int i = 0; i < items.size() && !isCancelled(); i++) {
            items.get(i).status = TaskConstants.TaskStatus.IN_PROGRESS;
            // The loop sleeps 50 ms per item. An interruption (a cancel) ends it before the item is
            // processed.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }

            try {
                // A false return and any exception both count as FAILED; deleted counts only
                // successes, while processed counts every item handled.
                if (FileUtils.deleteFile(items.get(i).path) == true) {
                    items.get(i).status = TaskConstants.TaskStatus.SUCCESS;
                    deleted++;
                } else {
                    items.get(i).status = TaskConstants.TaskStatus.FAILED;
                }
            } catch (Exception e) {
                items.get(i).status = TaskConstants.TaskStatus.FAILED;
            }
            processed++;
            publishProgress(items.get(i));
        }
        return true;
    }

    @Override
    protected void onCancelled(Boolean result)
    {
        resetUi();
    }

    @Override
    protected void onProgressUpdate(TaskItem... values)
    {
        titleView.setText(values[0].label);
        iconView.setImageDrawable(values[0].icon);
        // processed already includes this item, so with 5 items the third update sets the bar to 3
        // of 5 and scrolls to index 3, the row after it.
        progressBar.setProgress(processed);
        recyclerView.scrollToPosition(processed);
        fragment.refresh();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        resetUi();
        fragment.getCommonLayout().setVisibility(View.GONE);
        fragment.getOkLayout().setVisibility(View.VISIBLE);

    }

    @Override
    protected void onPreExecute()
    {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(total);
    }
}
