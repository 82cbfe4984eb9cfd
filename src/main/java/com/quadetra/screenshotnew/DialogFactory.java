/*
 * Builds dialog content with a don't-show-again checkbox and drives a folder browser over shared
 * fields. The two create methods put their message or seek bar above the checkbox and return a
 * builder for the caller to finish. The browser needs context, pathText and listView set before
 * loadFolder; taps on the list go through EntryClickListener back into loadFolder, which updates
 * currentPath, and clear drops the held views.
 */
package com.quadetra.screenshotnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds the message and seek bar dialogs with their don't-show-again box, and holds the state of
 * the settings screen's folder browser.
 */
public final class DialogFactory {

    /**
     * Replaced on each createContent call, so it refers to the checkbox of the most recently built
     * dialog.
     */
    CheckBox dontShowAgainBox;

    Context context;
    String result;
    String startPath;
    String currentPath;
    LinearLayout layout;
    TextView pathText;
    TextView statusText;
    ListView listView;

    public final AlertDialog.Builder createMessageDialog(Activity activity, String title, String message) {
        LinearLayout content = createContent(activity);
        // Index 0 places the message above the checkbox that createContent already added.
        content.addView(SettingsViews.createTextView(activity, message), 0);
        return new AlertDialog.Builder(activity).setTitle(title).setView(content);
    }

    public final AlertDialog.Builder createSeekBarDialog(Activity activity, String title, int progress, int max, SeekBar.OnSeekBarChangeListener listener) {
        LinearLayout content = createContent(activity);
        SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(listener);
        content.addView(seekBar, 0);
        return new AlertDialog.Builder(activity).setTitle(title).setView(content);
    }

    private LinearLayout createContent(Activity activity) {
        LinearLayout content = SettingsViews.createSection(activity);
        int padding = AppUtils.dpToPx(activity, 10);
        content.setPadding(padding, padding, padding, padding);
        this.dontShowAgainBox = new CheckBox(activity);
        this.dontShowAgainBox.setText(R.string.don_t_show_again);
        content.addView(this.dontShowAgainBox);
        return content;
    }

    /**
     * Lists the folder's subfolders, with ".." first when it has a parent.
     */
    public final void loadFolder(String path) {
        File folder = new File(path);
        this.currentPath = folder.getAbsolutePath();
        this.pathText.setText(this.currentPath);
        ArrayList<String> entries = new ArrayList<String>();
        File[] files = folder.listFiles();
        // listFiles gives null for an unreadable path or a non-folder, which leaves an empty list.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file.getName());
                }
            }
        }
        // Sorting happens before ".." is inserted so it stays first; for children b, A and c.txt
        // of /sdcard the list becomes .., A, b.
        Collections.sort(entries, String.CASE_INSENSITIVE_ORDER);
        // The filesystem root has no parent, so it gets no ".." entry.
        if (folder.getParentFile() != null) {
            entries.add(0, "..");
        }
        this.listView.setAdapter(new ArrayAdapter<String>(this.context, android.R.layout.simple_list_item_1, entries));
    }

    /**
     * Drops the held views and context; currentPath, startPath and result keep their values.
     */
    public final void clear() {
        this.dontShowAgainBox = null;
        this.context = null;
        this.layout = null;
        this.pathText = null;
        this.statusText = null;
        this.listView = null;
    }

    /**
     * Opens the tapped folder, or the parent for "..".
     */
    static final class EntryClickListener implements AdapterView.OnItemClickListener {
        final DialogFactory browser;

        EntryClickListener(DialogFactory browser) {
            this.browser = browser;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String name = (String) parent.getItemAtPosition(position);
            File current = new File(this.browser.currentPath);
            // getParentFile is not null here because ".." is only listed when the folder has a
            // parent.
            File next = name.equals("..") ? current.getParentFile() : new File(current, name);
            this.browser.loadFolder(next.getAbsolutePath());
        }
    }
}
