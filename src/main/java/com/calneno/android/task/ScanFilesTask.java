/*
 * Lists one folder in the background and feeds its entries to the LocalFilesFragment's adapter one
 * at a time. onPreExecute clears the adapter. doInBackground then filters the folder with
 * ApkFileFilter, skips hidden entries, and publishes either a directory entry or a file entry with
 * details parsed by AppInfoLoader, and onProgressUpdate adds each one on the UI thread. At the end
 * the fragment's loading flag is cleared, and an empty adapter switches the fragment to its empty
 * state.
 */
package com.calneno.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.calneno.android.R;
import com.calneno.android.adapter.LocalFileAdapter;
import com.calneno.android.impl.AppInfoLoader;
import com.calneno.android.model.FileEntry;
import com.calneno.android.model.ParsedApkInfo;
import com.calneno.android.pager.LocalFilesFragment;
import com.calneno.android.util.ApkFileFilter;
import com.calneno.android.util.SizeFormatter;

import java.io.File;

public class ScanFilesTask extends AsyncTask<File, FileEntry, Boolean>
{
    LocalFilesFragment fragment;
    Context context;
    LocalFileAdapter adapter;

    public ScanFilesTask(LocalFilesFragment fragment, Context context)
    {
        this.context = context;
        this.fragment = fragment;
        adapter = fragment.getAdapter();

    }

    @Override
    protected Boolean doInBackground(File... folder)
    {
        AppInfoLoader loader = new AppInfoLoader(context);

        File dir = folder[0];
        // Only folder[0] is read; if it is not a directory, nothing is published and the result is
        // still true.
        if (dir.isDirectory()) {
            File[] appFiles = dir.listFiles(new ApkFileFilter());
            // listFiles returns null when the folder cannot be read; the task then ends with
            // false, and onPostExecute still runs.
            if (appFiles == null)
                return false;
            for (File f : appFiles) {
                if (isCancelled())
                    return false;
                if (f.isHidden())
                    continue;
                if (f.isDirectory()) {
                    FileEntry dirEntry = new FileEntry();
                    dirEntry.directory = true;
                    dirEntry.selected = false;
                    dirEntry.label = f.getName();
                    dirEntry.path = f.getPath();
                    dirEntry.lastModified = f.lastModified();
                    publishProgress(dirEntry);
                    continue;
                }

                ParsedApkInfo metaInfo = new ParsedApkInfo();
                FileEntry item = new FileEntry();
                item.directory = false;
                item.selected = false;
                item.path = f.getPath();
                item.label = f.getName();
                item.size = f.length();
                SizeFormatter.recordSize(context, item.size);
                item.lastModified = f.lastModified();
                // A file that fails to parse is still listed, with an error icon and its file
                // name.
                if (loader.load(f.getPath(), metaInfo) == false) {
                    item.icon = ContextCompat.getDrawable(context, R.drawable.ic_error);
                    item.label = f.getName();
                } else {
                    item.icon = metaInfo.icon;
                    item.label = metaInfo.label;
                }

                publishProgress(item);
            }
        }
        return true;
    }

    @Override
    protected void onCancelled(Boolean result)
    {
        // Cancelling clears loading but skips the empty-state check that onPostExecute makes.
        fragment.loading = false;
    }

    @Override
    protected void onProgressUpdate(FileEntry... values)
    {
        adapter.addFile(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (adapter.isEmpty())
            fragment.setEmptyState( - 1, R.string.empty);
        fragment.loading = false;
    }


    @Override
    protected void onPreExecute()
    {
        adapter.clearAll();
    }
}
