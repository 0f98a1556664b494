/*
 * Copies a list of APK files into an "APKManager" folder on external storage while an ActionDialog
 * shows progress. doInBackground first makes sure the folder exists. For each item it then builds
 * a target name, copies the file through FileUtils, marks the item SUCCESS or FAILED and publishes
 * it, so that onProgressUpdate can update the title, icon, bar and list. restoreUi resets the
 * dialog on both finish and cancel. Only a normal finish shows the OK layout and the save location
 * and notifies the dialog's target.
 */
package com.calneno.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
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

import java.io.File;
import java.util.List;

public class ExtractApksTask extends AsyncTask<Void, TaskItem, Boolean>
{
    int total;
    int processed;
    ImageView iconView;
    TextView titleView;
    TextView infoView;
    ProgressBar progressBar;
    ActionDialog fragment;
    RecyclerView recyclerView;
    List<TaskItem> items;
    Context context;

    public ExtractApksTask(ActionDialog fragment, List<TaskItem> items)
    {
        this.context = fragment.getActivity();
        this.fragment = fragment;
        this.items = items;
        this.processed = 0;
        this.total = items.size();
        this.iconView = this.fragment.getIconView();
        this.titleView = this.fragment.getTitleView();
        this.infoView = this.fragment.getMessageView();
        this.progressBar = this.fragment.getProgressBar();
        recyclerView = this.fragment.getRecyclerView();
    }

    private String getSavePath()
    {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "APKManager";
    }

    private void restoreUi()
    {
        fragment.extractStarted = false;
        titleView.setText(R.string.menu_extract);
        iconView.setImageResource(R.drawable.ic_menu_extract);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        String saveDir = getSavePath();
        File directory = new File(saveDir);

        // A plain file occupying the folder's name is deleted so that mkdirs can create the
        // directory in its place.
        if (directory.exists() && directory.isDirectory() == false) {
            directory.delete();
            directory.mkdirs();
        } else if (directory.exists() == false) {
            directory.mkdirs();
        }

        for (int i = 0; i < items.size() && !isCancelled(); i++) {
            items.get(i).status = TaskConstants.TaskStatus.IN_PROGRESS;
            // The loop sleeps 50 ms per item. An interruption (a cancel) ends it before the item is
            // processed.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }

            // The target is the sanitized label, an underscore, the version and ".apk": a label
            // sanitized to Notes with version 2.1 gives APKManager/Notes_2.1.apk. Two items with
            // the same sanitized label and version therefore target the same path.
            String pathToFile = new StringBuffer()
                    .append(saveDir).append(File.separator)
                    .append(FileUtils.sanitizeFileName(items.get(i).label, items.get(i).packageName))
                    .append("_").append(items.get(i).version).append(".apk").toString();

            try {
                long written = FileUtils.copyFile(new File(items.get(i).path), new File(pathToFile));
                // Only a positive byte count means SUCCESS, so copying an empty source is marked
                // FAILED, and scanMediaFile runs only for successful copies.
                if (written > 0) {
                    items.get(i).status = TaskConstants.TaskStatus.SUCCESS;
                    FileUtils.scanMediaFile(context, pathToFile);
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
        restoreUi();
    }

    @Override
    protected void onProgressUpdate(TaskItem... values)
    {
        titleView.setText(values[0].label);
        iconView.setImageDrawable(values[0].icon);
        // processed already includes the published item, so the bar reads 1 of total after the
        // first copy.
        progressBar.setProgress(processed);
        recyclerView.scrollToPosition(processed);
        fragment.refresh();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        restoreUi();
        fragment.getCommonLayout().setVisibility(View.GONE);
        fragment.getOkLayout().setVisibility(View.VISIBLE);
        infoView.setVisibility(View.VISIBLE);
        infoView.setText(context.getString(R.string.save_location, getSavePath()));
        // Unlike DeleteApksTask, the target is notified with 0 on every normal finish, even when
        // all copies failed, but not on cancel.
        fragment.notifyTargetResult(0);

    }

    @Override
    protected void onPreExecute()
    {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(total);
    }
}
