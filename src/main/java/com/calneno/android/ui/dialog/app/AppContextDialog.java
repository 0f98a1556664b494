/*
 * Shows a context menu for one installed package: its label and icon, rows with package name, APK
 * path, version name and version code, and buttons to open, uninstall, share the APK, open a store
 * page, open app settings or extract. Extraction first needs write access to external storage on
 * Marshmallow and later. A denied request leads to a rationale dialog or a settings prompt, whose
 * callbacks come back to this fragment. Once access is granted, an ActionDialog in extract mode is
 * shown with this fragment as target; its result closes this menu and is passed on to this menu's
 * own target.
 */
package com.calneno.android.ui.dialog.app;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calneno.android.impl.PackageUtils;
import com.calneno.android.model.NameValuePair;
import com.calneno.android.adapter.ContextMenuAdapter;
import com.calneno.android.ui.dialog.SettingsPromptDialog;
import com.calneno.android.ui.dialog.StoragePermissionDialog;
import com.calneno.android.util.AmazonInstallChecker;
import com.calneno.android.util.AndroidVersions;

import java.util.ArrayList;
import java.util.List;

public class AppContextDialog extends DialogFragment
        implements View.OnClickListener, ContextMenuAdapter.OnItemClickListener,
        StoragePermissionDialog.OnFilesAccessListener,
        SettingsPromptDialog.OnSettingsListener {

    String
            packageName;
    Context
            context;
    List<NameValuePair>
            items;
    ContextMenuAdapter
            adapter;
    RecyclerView
            recyclerView;
    ImageView
            iconView;
    TextView
            titleView;
    /**
     * Request code from the arguments, used for the storage permission request;
     * onRequestPermissionsResult reacts only to 200 and 300.
     */
    int
            requestCode;

    public static AppContextDialog newInstance(int requestCode, String packageName) {
        AppContextDialog dialog = new AppContextDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE,
                com.calneno.android.R.style.ContextMenu);

        Bundle data = new Bundle();
        data.putInt("request_code", requestCode);
        data.putString("pkg", packageName);

        dialog.setArguments(data);

        return dialog;
    }

    /**
     * Runs from onActivityCreated, so getView() and the bound views exist. If the package is not
     * found, the list stays empty and the title and icon are left unset, but the adapter is still
     * notified and the store label is still set. The version rows are added only when
     * getPackageInfo returns a result.
     */
    private void loadAppInfo() {
        items.clear();
        PackageManager packageManager = context.getPackageManager();

        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            titleView.setText(info.loadLabel(packageManager));
            iconView.setImageDrawable(info.loadIcon(packageManager));

            items.add(new NameValuePair(getString(com.calneno.android.R.string.package_name), packageName));
            items.add(new NameValuePair(getString(com.calneno.android.R.string.apk_path), info.sourceDir));

            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            if (packageInfo != null) {
                items.add(new NameValuePair(getString(com.calneno.android.R.string.version_name), packageInfo.versionName));
                items.add(new NameValuePair(getString(com.calneno.android.R.string.version_code), String.valueOf(packageInfo.versionCode)));
            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        adapter.notifyDataSetChanged();

        // The label depends on how this app itself was installed, not the inspected package, since
        // the check is given context.getPackageName().
        TextView storeText = (TextView) getView().findViewById(com.calneno.android.R.id.store);

        storeText.setText(AmazonInstallChecker.isInstalledFromAmazon(context, context.getPackageName()) ?
                com.calneno.android.R.string.menu_app_store : com.calneno.android.R.string.menu_play_store);
    }

    /* SettingsPromptDialog.OnSettingsListener */

    @Override
    public void onSettings(int requestCode) {
        // Opens the details page of this app, not of the inspected package. Example: requestCode
        // 300 starts the activity with 101, and onActivityResult answers 101 by calling
        // startExtract again, which rechecks the permission.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));

        // Map the permission request code to the matching settings request code
        startActivityForResult(intent, requestCode == 200 ?
                100 : requestCode == 300 ?
                101 : requestCode == 400 ?
                102 : -1);
    }

    /* ContextMenuAdapter.OnItemClickListener */

    @Override
    public void onItemClick(View view, int position) {
        // Opens an InfoDialog for the tapped row, with its name and value and a copy button.
        NameValuePair nameValuePair = items.get(position);

        if (nameValuePair != null) {
            InfoDialog.newInstance(nameValuePair.name, nameValuePair.value)
                    .show(getFragmentManager(), InfoDialog.class.getName());
        }
    }

    /**
     * Returns false after asking for the permission so onClick leaves this dialog open; it has to
     * stay alive to receive onRequestPermissionsResult for requestCode. Below Marshmallow the
     * check is skipped, because storage permission there is granted at install time.
     */
    public boolean startExtract() {
        if (AndroidVersions.isAtLeastMarshmallow() &&
                getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

            return false;
        }

        ArrayList<String> packageNames = new ArrayList<String>();
        packageNames.add(packageName);

        ActionDialog dialog = ActionDialog.newInstance(ActionDialog.BackupMode.MODE_EXTRACT,
                packageNames);
        // Request code 500 ties the ActionDialog result to the case in onActivityResult that
        // closes this menu.
        dialog.setTargetFragment(this, 500);
        dialog.show(getFragmentManager(), ActionDialog.class.getName());

        return true;
    }

    @Override
    public void onAllow(int requestCode) {
        // Callback of StoragePermissionDialog; asks again with the same request code, so the
        // answer returns to onRequestPermissionsResult.
        if (AndroidVersions.isAtLeastMarshmallow()) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    public void notifyTargetResult(int status) {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), status, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadAppInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 100 and 101 come back from the settings page opened by onSettings and run the extract
        // check again. 500 comes from the ActionDialog: its status is replaced by 0 before it goes
        // to this menu's target, and then the menu closes.
        switch (requestCode) {
            case 100:
            case 101: {
                startExtract();
                break;
            }

            case 500: {
                notifyTargetResult(0);

                dismiss();
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each action ends in the dismiss below, except an extract that is still waiting for
        // permission and a share whose package is gone; the close button (button1) reaches dismiss
        // through the default case.
        switch (view.getId()) {
            case com.calneno.android.R.id.open: {
                PackageUtils.launchApp(context, packageName);
                break;
            }

            case com.calneno.android.R.id.uninstall: {
                PackageUtils.uninstallApp(context, packageName);
                break;
            }

            case com.calneno.android.R.id.share: {
                ApplicationInfo info;

                try {
                    info = context.getPackageManager().getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // The package is no longer installed, so there is no APK to share, and the
                    // menu stays open.
                    return;
                }

                PackageUtils.shareFile(context, info.sourceDir);
                break;
            }

            case com.calneno.android.R.id.store: {
                PackageUtils.openInMarket(context, packageName);
                break;
            }

            case com.calneno.android.R.id.app_info: {
                PackageUtils.openAppSettings(context, packageName);
                break;
            }

            case com.calneno.android.R.id.extract: {
                if (!startExtract()) {
                    return;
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

        // Arguments are read before super.onCreate. A missing or empty package name closes the
        // dialog once it is created.
        if (getArguments().containsKey("request_code")) {
            requestCode = getArguments().getInt("request_code");
        }

        if (getArguments().containsKey("pkg")) {
            packageName = getArguments().getString("pkg");
        }

        items = new ArrayList<NameValuePair>();
        adapter = new ContextMenuAdapter(context, items);
        adapter.setOnItemClickListener(this);

        super.onCreate(savedInstanceState);

        if (TextUtils.isEmpty(packageName)) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The close button and every action button share onClick.
        View view = inflater.inflate(com.calneno.android.R.layout.app_context, container, false);

        view.findViewById(com.calneno.android.R.id.open).setOnClickListener(this);
        view.findViewById(com.calneno.android.R.id.uninstall).setOnClickListener(this);
        view.findViewById(com.calneno.android.R.id.share).setOnClickListener(this);
        view.findViewById(com.calneno.android.R.id.store).setOnClickListener(this);
        view.findViewById(com.calneno.android.R.id.extract).setOnClickListener(this);
        view.findViewById(com.calneno.android.R.id.app_info).setOnClickListener(this);

        iconView = (ImageView) view.findViewById(android.R.id.icon);
        titleView = (TextView) view.findViewById(android.R.id.title);

        view.findViewById(android.R.id.button1).setOnClickListener(this);

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
            case 300: {

                // Exactly one permission is asked for, so a single granted entry means success.
                if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startExtract();
                } else {
                    DialogFragment dialog;
                    Class cls;

                    // shouldShowRequestPermissionRationale is true after an earlier denial without
                    // "don't ask again", and then the explanation dialog is shown; otherwise, for
                    // example after "don't ask again", the settings prompt is shown. Each gets
                    // requestCode and this fragment as listener, so its onAllow or onSettings
                    // callback lands here.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        dialog = StoragePermissionDialog.newInstance(requestCode);
                        ((StoragePermissionDialog) dialog).setListener(this);
                        cls = StoragePermissionDialog.class;
                    } else {
                        dialog = SettingsPromptDialog.newInstance(requestCode);
                        ((SettingsPromptDialog) dialog).setListener(this);
                        cls = SettingsPromptDialog.class;
                    }

                    dialog.show(getFragmentManager(), cls.getName());
                }
                break;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
