/*
 * Shows a context menu for an APK file given by path. It parses the file for label, icon, package
 * name and versions, lists them as rows, and offers install, share, store page and delete.
 * Deleting is handed to the target fragment and not done here. The parse runs in
 * onActivityCreated, after the views exist, and a failed parse closes the dialog.
 */
package com.calneno.android.ui.dialog.app;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calneno.android.impl.AppInfoLoader;
import com.calneno.android.impl.PackageUtils;
import com.calneno.android.model.NameValuePair;
import com.calneno.android.model.ParsedApkInfo;
import com.calneno.android.model.TaskConstants;
import com.calneno.android.adapter.ContextMenuAdapter;
import com.calneno.android.util.AmazonInstallChecker;

import java.util.ArrayList;
import java.util.List;

public class LocalContextDialog extends DialogFragment
        implements View.OnClickListener, ContextMenuAdapter.OnItemClickListener {

    /**
     * Reset to null in onCreate and set only by a successful parse, so the store button opens
     * nothing before that.
     */
    String
            packageName;
    String
            apkPath;
    TextView
            titleView;
    ImageView
            iconView;
    RecyclerView
            recyclerView;
    List<NameValuePair>
            items;
    Context
            context;
    ContextMenuAdapter
            adapter;

    public static LocalContextDialog newInstance(String path) {
        LocalContextDialog dialog = new LocalContextDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE,
                com.calneno.android.R.style.ContextMenu);

        Bundle data = new Bundle();
        data.putString("path", path);

        dialog.setArguments(data);

        return dialog;
    }

    /**
     * AppInfoLoader fills apkInfo in place and reports success; on failure the dialog closes
     * before any view or row is touched.
     */
    private void loadPackageInfo() {
        items.clear();

        ParsedApkInfo apkInfo = new ParsedApkInfo();
        boolean success = new AppInfoLoader(context).load(apkPath, apkInfo);

        if (!success) {
            dismiss();
            return;
        }

        titleView.setText(apkInfo.label);
        iconView.setImageDrawable(apkInfo.icon);
        packageName = apkInfo.packageName;

        // The label reflects how this app was installed, since the check is given
        // context.getPackageName() and not the APK's package.
        TextView storeText = (TextView) getView().findViewById(com.calneno.android.R.id.store);

        storeText.setText(AmazonInstallChecker.isInstalledFromAmazon(context, context.getPackageName()) ?
                com.calneno.android.R.string.menu_app_store : com.calneno.android.R.string.menu_play_store);

        items.add(new NameValuePair(getString(com.calneno.android.R.string.package_name), packageName));
        // The path row shows the argument as it was passed, not a path taken from the parse.
        items.add(new NameValuePair(getString(com.calneno.android.R.string.apk_path), apkPath));
        items.add(new NameValuePair(getString(com.calneno.android.R.string.version_name), apkInfo.versionName));
        items.add(new NameValuePair(getString(com.calneno.android.R.string.version_code), String.valueOf(apkInfo.versionCode)));

        adapter.notifyDataSetChanged();
    }

    /* OnItemClickListener */

    @Override
    public void onItemClick(View view, int position) {
        // Tapping a row opens InfoDialog with that row's name and value.
        NameValuePair nameValuePair = items.get(position);

        if (nameValuePair != null) {
            InfoDialog.newInstance(nameValuePair.name, nameValuePair.value)
                    .show(getFragmentManager(), InfoDialog.class.getName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadPackageInfo();
    }

    @Override
    public void onClick(View view) {
        // After any case, including the close button through default, the menu is dismissed below.
        switch (view.getId()) {
            case com.calneno.android.R.id.install: {
                // Install needs only the stored path; it does not depend on the parse having set
                // packageName.
                PackageUtils.installApk(context, apkPath);
                break;
            }

            // The file is not deleted here. Its path goes to the target fragment, with
            // TaskConstants.resultCode passed as the result code. Without a target nothing is
            // sent, but the menu still closes.
            case com.calneno.android.R.id.delete: {
                if (getTargetFragment() != null) {
                    Intent data = new Intent()
                            .putExtra("path", apkPath);

                    getTargetFragment().onActivityResult(getTargetRequestCode(), TaskConstants.resultCode, data);
                }
                break;
            }

            case com.calneno.android.R.id.share: {
                PackageUtils.shareFile(context, apkPath);
                break;
            }

            case com.calneno.android.R.id.store: {
                // An empty package name means the parse has not set it, so no store page is
                // opened.
                if (!TextUtils.isEmpty(packageName)) {
                    PackageUtils.openInMarket(context, packageName);
                }
                break;
            }

            default: {
                break;
            }

        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity();
        packageName = null;

        if (getArguments().containsKey("path")) {
            // A missing key leaves apkPath null, which the check after super.onCreate treats as
            // empty.
            apkPath = getArguments().getString("path");
        }

        // The list and adapter exist before onCreateView attaches the adapter and before
        // loadPackageInfo fills the list.
        items = new ArrayList<NameValuePair>();
        adapter = new ContextMenuAdapter(context, items);
        adapter.setOnItemClickListener(this);

        super.onCreate(savedInstanceState);

        // A missing or empty path closes the dialog once it is created.
        if (TextUtils.isEmpty(apkPath)) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.calneno.android.R.layout.local_context, container, false);

        view.findViewById(com.calneno.android.R.id.install).setOnClickListener(this);
        view.findViewById(com.calneno.android.R.id.delete).setOnClickListener(this);
        view.findViewById(com.calneno.android.R.id.share).setOnClickListener(this);
        view.findViewById(com.calneno.android.R.id.store).setOnClickListener(this);

        iconView = (ImageView) view.findViewById(android.R.id.icon);
        titleView = (TextView) view.findViewById(android.R.id.title);

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // button1 has no case of its own in onClick; it falls to default and just closes the menu.
        view.findViewById(android.R.id.button1).setOnClickListener(this);

        return view;
    }
}
