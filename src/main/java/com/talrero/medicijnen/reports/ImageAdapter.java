/*
 * Feeds a gallery with one chart page for each page that the activity reports. It slices the
 * activity's mood list into overlapping windows and hands each slice and its start offset to a new
 * CustomGalleryItem.
 */
package com.talrero.medicijnen.reports;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talrero.medicijnen.model.Mood;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private final ReportMoodsActivity parentView;
    int mGalleryItemBackground;
    private final Context mContext;

    public ImageAdapter(ReportMoodsActivity parent) {
        mContext = parent;
        parentView = parent;
    }

    public int getCount() {
        return parentView.getNumberOfPages();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new item is built on every call, and convertView is never reused.
        CustomGalleryItem i = new CustomGalleryItem(mContext, null);
        i.setOnPlotIdSelectedListener(parentView.getOnPlotIdSelectedListener());

        int startIndex = 0;
        int endIndex = 7;

        int numberOfPages = parentView.getNumberOfPages();
        int numberOfMoods = parentView.getMoodListSize();
        // A one-page gallery takes this branch at position 0. For example, with 23 moods the last
        // page asks for 17 to 23, and page 2 asks for 10 to 17; each middle page starts five after
        // the one before it.
        if (position + 1 == numberOfPages) {

            endIndex = numberOfMoods;
            startIndex = endIndex - 6;

        } else if (position != 0) {
            startIndex = position * 5;
            endIndex = startIndex + 7;
        }

        List<Mood> moodListforPage = parentView.getMoodListSubSet(startIndex,
                endIndex);
        i.setMoodList(moodListforPage);
        i.setItemStartIndex(startIndex);

        return i;

    }
}
