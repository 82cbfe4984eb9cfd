/*
 * Shows the screenshot folder as a list of png and jpg files, newest first, with a small
 * thumbnail, name and readable size for each. onCreateView creates the ListView and fills it
 * through refresh, which rereads the folder from the current settings each time it runs and needs
 * the ListView to exist.
 */
package com.quadetra.screenshotnew;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the images in the screenshot folder, newest first, each with its thumbnail, name and size.
 */
public final class ScreenshotListFragment extends Fragment {

    ListView listView;

    static ScreenshotListFragment newInstance() {
        ScreenshotListFragment f = new ScreenshotListFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.listView = new ListView(getActivity());
        refresh();
        return this.listView;
    }

    public final void refresh() {
        File[] files = new File(ImageFiles.getScreenshotFolder(getActivity(), new Preferences(getActivity()))).listFiles();
        // An unreadable or missing folder gives null, which is treated as empty.
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public final int compare(File a, File b) {
                // Compares b to a so larger modification times come first.
                return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
            }
        });
        // Thumbnails decode at around 50 dp square; loadBitmap may give null for an unreadable
        // image.
        int size = AppUtils.dpToPx(getActivity(), 50);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && (file.getName().endsWith(".png") || file.getName().endsWith(".jpg"))) {
                Map<String, Object> row = new HashMap<>();
                row.put("img", ImageFiles.loadBitmap(file.getPath(), size, size));
                row.put("name", file.getName());
                row.put("size", FileHelper.formatSize(file.length()));
                rows.add(row);
            }
        }
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), rows, R.layout.list_img_txt2,
                new String[]{"img", "name", "size"}, new int[]{R.id.img, R.id.text1, R.id.text2});
        // SimpleAdapter can't bind a Bitmap to an ImageView by itself, so this binder handles that
        // case and returns false for everything else to keep the default text binding.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public final boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view instanceof ImageView && data instanceof Bitmap) {
                    ((ImageView) view).setImageBitmap((Bitmap) data);
                    return true;
                }
                return false;
            }
        });
        this.listView.setAdapter(adapter);
    }
}
