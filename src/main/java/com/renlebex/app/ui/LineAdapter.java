package com.renlebex.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlebex.app.R;

import java.util.ArrayList;

// The rows of LineActivity's list: a group row shows its cname, a line row its name and, when it has one, its enable_desc.
public class LineAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<LineItem> list = new ArrayList<>(0);

    public LineAdapter(Context context) {
        this.context = context;
    }

    // A group is never given a region; its lines take their group's cid as region.
    public static boolean isGroup(LineItem item) {
        return item.getRegion() == -1;
    }

    public ArrayList<LineItem> getList() {
        return list;
    }

    public void setList(ArrayList<LineItem> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.line_item, parent, false);
        TextView title = row.findViewById(R.id.line_title);
        TextView desc = row.findViewById(R.id.line_desc);
        LineItem item = list.get(position);
        boolean group = isGroup(item);
        title.setText(group ? item.getCname() : item.getName());
        title.setTypeface(null, group ? Typeface.BOLD : Typeface.NORMAL);
        row.setBackgroundColor(group ? Color.rgb(224, 224, 224) : Color.WHITE);
        String d = group ? "" : item.getEnable_desc();
        desc.setText(d);
        desc.setVisibility(d.isEmpty() ? View.GONE : View.VISIBLE);
        return row;
    }
}
