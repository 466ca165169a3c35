package com.talsanex.unified.util.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Items are maps with fixed keys: -10003 holds the layout id (required), -10001 the enabled flag,
 * and -10002 the item id.
 */
public abstract class ListViewAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<? extends Map<Integer, Object>> values;
    private final ArrayList<Integer> templates = new ArrayList<>();
    /**
     * The view type count last handed to the list, which reads it only when the adapter is set.
     */
    private int viewTypeCount;

    protected ListViewAdapter(Context context,
                              List<? extends Map<Integer, Object>> values) {
        layoutInflater = LayoutInflater.from(context);
        this.values = values;
        // Each item holds its layout id under the key -10003
        for (Map<Integer, Object> item : values) {
            // Every item needs an int under -10003. A missing value fails on unboxing.
            int templateId = (int) item.get(-10003);
            if (templates.indexOf(templateId) == -1) {
                // Layouts are kept in first-seen order, and the view type is the index. For
                // example, layouts A, B, A give types 0, 1, 0 and a count of 2.
                templates.add(templateId);
            }
        }
    }

    /**
     * An item is disabled when its value under the key -10001 is false.
     *
     * @param position item position
     * @return whether the item is enabled
     */
    public boolean isEnabled(int position) {
        Map<Integer, Object> value = values.get(position);
        if (value.containsKey(-10001)) {
            // The value must be a Boolean. A missing key means enabled.
            return (Boolean) value.get(-10001);
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return values.size();
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(int position) {
        return values.get(position);
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        Map<Integer, Object> value = values.get(position);
        if (value.containsKey(-10002)) {
            // The value must be an Integer, widened to long. A missing key gives 0.
            return (Integer) value.get(-10002);
        }
        return 0L;
    }

    /**
     * {@inheritDoc}
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<Integer, Object> value = values.get(position);
        int templateId = (int) value.get(-10003);
        View view;
        // The tag stores the layout a view was inflated from. A recycled view is reused only for
        // the same layout.
        if (convertView == null || (int) convertView.getTag(-10003) != templateId) {
            view = layoutInflater.inflate(templateId, parent, false);
        } else {
            view = convertView;
        }
        view.setTag(-10003, templateId);
        setupView(view, value);
        return view;
    }

    protected abstract void setupView(View view, Map<Integer, Object> value);

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        int templateId = (int) values.get(position).get(-10003);
        // A layout first seen after the list read the count gets no recycling.
        int viewType = templates.indexOf(templateId);
        return viewType < viewTypeCount ? viewType : IGNORE_ITEM_VIEW_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewTypeCount() {
        // A list needs at least one view type, so an empty adapter reports one.
        viewTypeCount = Math.max(1, templates.size());
        return viewTypeCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        // Rebuilt before notifying, so view types match the current values.
        templates.clear();
        for (Map<Integer, Object> item : values) {
            int templateId = (int) item.get(-10003);
            if (templates.indexOf(templateId) == -1) {
                templates.add(templateId);
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each position.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }
}
