/*
 * Builds the ActionDialog's item list in the background from a list of strings whose meaning
 * depends on the mode. In MODE_DELETE each string is a file path parsed through AppInfoLoader. In
 * MODE_EXTRACT each string is a package name resolved through PackageUtils.fillAppInfo.
 * onPreExecute first clears the old items, and then onProgressUpdate adds each published item to
 * the dialog on the UI thread. Any other mode publishes nothing.
 */
package com.calneno.android.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.calneno.android.R;
import com.calneno.android.ui.dialog.app.ActionDialog;
import com.calneno.android.impl.AppInfoLoader;
import com.calneno.android.impl.PackageUtils;
import com.calneno.android.model.ApkFileInfo;
import com.calneno.android.model.ParsedApkInfo;
import com.calneno.android.model.TaskConstants;
import com.calneno.android.model.TaskItem;
import com.calneno.android.util.FileUtils;

import java.util.List;

public class LoadPackagesTask extends AsyncTask<Void, TaskItem, Boolean>
{
    Context context;
    ActionDialog fragment;
    List<String> packageNames;
    ActionDialog.BackupMode mode;

    public LoadPackagesTask(ActionDialog fragment, List<String> packageNames, ActionDialog.BackupMode mode)
    {
        this.context = fragment.getActivity();
        this.fragment = fragment;
        this.packageNames = packageNames;
        this.mode = mode;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        AppInfoLoader loader = new AppInfoLoader(context);
        PackageManager pkgManager = context.getPackageManager();

        for (String packageName : packageNames) {
            if (mode == ActionDialog.BackupMode.MODE_DELETE) {
                // remove case: the only necessary params are file paths
                TaskItem item = new TaskItem();
                item.status = TaskConstants.TaskStatus.PENDING;
                item.path = packageName;
                ParsedApkInfo metaInfo = new ParsedApkInfo();

                // When parsing fails the row still appears, with an error icon, the file name as
                // label and an empty package name, so every path in delete mode yields a row.
                if (loader.load(packageName, metaInfo) == false) {
                    item.icon = ContextCompat.getDrawable(context, R.drawable.ic_error);
                    item.label = FileUtils.getFileName(packageName);
                    item.packageName = "";
                } else {
                    item.icon = metaInfo.icon;
                    item.label = metaInfo.label;
                    item.packageName = metaInfo.packageName;
                }
                publishProgress(item);
            } else if (mode == ActionDialog.BackupMode.MODE_EXTRACT) {
                ApkFileInfo appInfo = new ApkFileInfo();
                // An unreadable package yields no row, so the dialog can end up with fewer items
                // than names passed in.
                if (PackageUtils.fillAppInfo(pkgManager, packageName, appInfo, true) == false) {
                    // skip packages whose info could not be read
                } else {
                    TaskItem item = new TaskItem();
                    item.icon = appInfo.icon;
                    item.label = appInfo.label;
                    item.packageName = appInfo.packageName;
                    item.status = TaskConstants.TaskStatus.PENDING;
                    // Size comes from the APK path that fillAppInfo reports; delete-mode items
                    // never get a version or size, so they keep null and 0.
                    item.size = PackageUtils.getFileSize(appInfo.path);
                    item.version = appInfo.version;
                    item.path = appInfo.path;
                    publishProgress(item);
                }
            }
        }
        return true;
    }

    @Override
    protected void onCancelled(Boolean result) {
    }

    @Override
    protected void onProgressUpdate(TaskItem... values) {
        fragment.addItem(values[0]);
        fragment.refresh();
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }

    @Override
    protected void onPreExecute() {
        fragment.clearItems();
        fragment.refresh();
    }
}
