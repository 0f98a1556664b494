/*
 * Runs a batch APK job inside a dialog that back presses and outside touches cannot close.
 * newInstance packs the mode and package names into arguments. onCreate reads them back and wraps
 * one item list in an adapter, and onCreateView binds the views. onActivityCreated then sets the
 * title, icon and OK label for the mode and starts LoadPackagesTask. Pressing OK starts the
 * extract or delete task on the same item list, and a status reaches the target fragment through
 * notifyTargetResult.
 */
package com.calneno.android.ui.dialog.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calneno.android.model.TaskItem;
import com.calneno.android.task.DeleteApksTask;
import com.calneno.android.task.ExtractApksTask;
import com.calneno.android.task.LoadPackagesTask;
import com.calneno.android.adapter.AppTaskAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Confirm-and-progress dialog that extracts the APKs of a list of packages or deletes APK files.
 * LoadPackagesTask fills items, and ExtractApksTask or DeleteApksTask then work on that list. The
 * tasks drive the views through the public getters.
 */
public class ActionDialog extends DialogFragment
        implements View.OnClickListener {

    View
            okLayout;
    View
            commonLayout;
    TextView
            titleView;
    TextView
            messageView;
    ImageView
            iconView;
    RecyclerView
            recyclerView;
    Button
            okButton;
    Button
            cancelButton;
    /**
     * Set in onCreate from the ordinal stored under "mode"; it stays null when the arguments lack
     * that key.
     */
    BackupMode
            mode;
    Context
            context;
    ProgressBar
            progressBar;
    /**
     * Created in onCreate; the same list object is passed to the adapter and to each task, and
     * addItem and clearItems change it in place.
     */
    List<TaskItem>
            items;
    /**
     * Only the loader task is kept in a field; the extract and delete tasks are started without a
     * reference.
     */
    LoadPackagesTask
            task;
    AppTaskAdapter
            adapter;
    ArrayList<String>
            packageNames;
    /**
     * While a task runs, these flags keep a repeated OK tap from starting a second one. The tasks
     * reset them when they finish or are cancelled.
     */
    public boolean
            extractStarted;
    public boolean
            deleteStarted;

    /**
     * The mode travels as its ordinal, so reordering the BackupMode constants changes how stored
     * arguments are read back: with the current order, 0 is MODE_EXTRACT and 1 is MODE_DELETE.
     */
    public static ActionDialog newInstance(BackupMode mode, ArrayList<String> packageNames) {
        ActionDialog dialog = new ActionDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE,
                com.calneno.android.R.style.ContextMenu);

        Bundle data = new Bundle();
        data.putInt("mode", mode.ordinal());
        data.putStringArrayList("slist", packageNames);

        dialog.setArguments(data);

        return dialog;
    }

    /**
     * Does nothing while an extract is running.
     */
    private void startExtract() {
        if (extractStarted) {
            return;
        }

        extractStarted = true;

        new ExtractApksTask(this, items)
                .execute();
    }

    /**
     * Same guard as startExtract but with deleteStarted; the two flags are separate, so each
     * action has its own guard.
     */
    private void startDelete() {
        if (deleteStarted) {
            return;
        }

        deleteStarted = true;

        new DeleteApksTask(this, items)
                .execute();
    }

    /**
     * OK runs the task that matches mode; only these two cases are handled.
     */
    private void onOkClicked() {
        switch (mode) {
            case MODE_EXTRACT: {
                startExtract();
                break;
            }
            case MODE_DELETE: {
                startDelete();
                break;
            }
        }
    }

    /**
     * Called from onActivityCreated, after onCreateView, so titleView, iconView and okButton are
     * already bound. Both modes start the same LoadPackagesTask with the package names and mode.
     * They differ only in title, icon, OK text and OK colour (green for extract, red for delete),
     * and the default branch closes the dialog for any other constant.
     */
    private void setupMode() {
        TextView titleView;

        ImageView startView;

        switch (mode) {
            case MODE_EXTRACT: {
                titleView = getTitleView();
                titleView.setText(com.calneno.android.R.string.menu_extract);

                startView = getIconView();
                startView.setImageResource(com.calneno.android.R.drawable.ic_menu_extract);

                okButton.setTextColor(ContextCompat.getColor(context, com.calneno.android.R.color.green));
                okButton.setText(com.calneno.android.R.string.footer_extract);

                task = new LoadPackagesTask(this, packageNames, mode);
                task.execute();
                break;
            }

            case MODE_DELETE: {
                titleView = getTitleView();
                titleView.setText(com.calneno.android.R.string.menu_delete);

                startView = getIconView();
                startView.setImageResource(com.calneno.android.R.drawable.ic_menu_delete);

                okButton.setTextColor(ContextCompat.getColor(context, com.calneno.android.R.color.red));
                okButton.setText(com.calneno.android.R.string.footer_delete);

                task = new LoadPackagesTask(this, packageNames, mode);
                task.execute();
                break;
            }

            default: {
                dismiss();
                break;
            }
        }
    }

    public ImageView getIconView() {
        return iconView;
    }

    /**
     * Passes status as the result code to the target fragment's onActivityResult, with the request
     * code given to setTargetFragment; with no target it does nothing. AppContextDialog sets
     * itself as target with code 500 and closes itself when that arrives.
     */
    public void notifyTargetResult(int status) {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), status, null);
        }
    }

    public void addItem(TaskItem item) {
        items.add(item);
    }

    public View getCommonLayout() {
        return commonLayout;
    }

    public View getOkLayout() {
        return okLayout;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public TextView getMessageView() {
        return messageView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * addItem and clearItems only change the list; the RecyclerView shows those changes after this
     * is called.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupMode();
    }

    @Override
    public void onClick(View view) {
        // button2 is OK; button1 (Cancel) and button3 both close the dialog without starting a
        // task.
        switch (view.getId()) {
            case android.R.id.button2: {
                onOkClicked();
                break;
            }

            case android.R.id.button1:
            case android.R.id.button3: {
                dismiss();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fields are set before super.onCreate, and the adapter is built here so onCreateView
        // can attach it.
        context = getActivity();
        items = new ArrayList<TaskItem>();

        adapter = new AppTaskAdapter(context, items);

        Bundle bundle = getArguments();

        if (bundle != null) {
            if (bundle.containsKey("mode")) {
                packageNames = bundle.getStringArrayList("slist");

                int ordinal = bundle.getInt("mode");
                // Example: arguments written by newInstance(MODE_DELETE, ...) hold mode 1, and
                // values()[1] gives MODE_DELETE again. The package list is read only when the mode
                // key exists.
                mode = BackupMode.values()[ordinal];
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            // An empty onBackPressed keeps the back key from closing the dialog, and outside
            // touches are turned off below, so the dialog closes through its buttons or a dismiss
            // call.
            @Override
            public void onBackPressed() {

            }
        };

        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.calneno.android.R.layout.common_body, container, false);

        okLayout = view.findViewById(com.calneno.android.R.id.layout_ok);
        commonLayout = view.findViewById(com.calneno.android.R.id.layout_common);

        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        iconView = (ImageView) view.findViewById(android.R.id.icon);
        titleView = (TextView) view.findViewById(android.R.id.title);
        messageView = (TextView) view.findViewById(android.R.id.text1);
        cancelButton = (Button) view.findViewById(android.R.id.button1);
        // Only the cancel text is set here; the OK text and colour wait for setupMode, which knows
        // the mode.
        cancelButton.setText(com.calneno.android.R.string.cancel);
        cancelButton.setOnClickListener(this);

        okButton = (Button) view.findViewById(android.R.id.button2);
        okButton.setOnClickListener(this);
        view.findViewById(android.R.id.button3).setOnClickListener(this);

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        return view;
    }

    public enum BackupMode {
        MODE_EXTRACT, MODE_DELETE
    }
}
