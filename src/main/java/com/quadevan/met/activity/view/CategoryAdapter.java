/*
 * Supplies the three sender categories to a spinner-style view. The dropdown rows show the long
 * category captions. The closed view shows a fixed title per position. Item IDs map positions to
 * the category numbers that CategoryClickListener also uses.
 */
package com.quadevan.met.activity.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quadevan.contacts.R;

import java.util.ArrayList;

public final class CategoryAdapter extends BaseAdapter {

    /**
     * Order matters: positions 0, 1 and 2 must match the cases in getItemId and getView.
     */
    ArrayList items = new ArrayList();
    
    LayoutInflater inflater;

    public CategoryAdapter(Context context) {
        items.add(context.getString(R.string.ac_main_tab_caption_top_long));
        items.add(context.getString(R.string.ac_main_tab_caption_low_long));
        items.add(context.getString(R.string.ac_main_tab_caption_no_long));
        // The same inflater serves both layouts; rows are inflated without a parent.
        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final View getDropDownView(int position, View convertView,
            ViewGroup parent) {
        TitleRowHolder titleRowHolder;
        // Recycled rows keep their holder in the view tag, so findViewById runs only once per
        // inflated row.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.category_item_dropdown, null);
            titleRowHolder = new TitleRowHolder(convertView);
            convertView.setTag(titleRowHolder);
        } else {
            titleRowHolder = (TitleRowHolder)convertView.getTag();
        }
        String text = (String)getItem(position);
        titleRowHolder.titleView.setText(text);
        return convertView;
    }

    @Override
    public final Object getItem(int position) {
        // Positions past the end give null, and null text then shows as an empty row; a negative
        // position still reaches items.get.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        // Item ID defaults to 0 for any invalid position.
        long id = 0;
        // Reverses position into category number: 0 (top) gives 3, 1 (low) gives 2, 2 (no) gives
        // 1. These match the values CategoryClickListener passes to setSignificance.
        switch(position) {
            case 0:
            id = 3;
            break;
            
            case 1:
            id = 2;
            break;
            
            case 2:
            id = 1;
        }
        return id;
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TitleHolder titleHolder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.category_item, null);
            titleHolder = new TitleHolder(convertView);
            convertView.setTag(titleHolder);
        }  else {
            titleHolder = (TitleHolder)convertView.getTag();
        }
        // Any position from 2 up falls to the generic title.
        switch(position) {
            case 0:
            titleHolder.titleView.setText(R.string.message_category_title_top);
            break;
            
            case 1:
            titleHolder.titleView.setText(R.string.message_category_title_low);
            break;
            
            default:
            titleHolder.titleView.setText(R.string.message_category_title_other);
            break;
        }
        return convertView;
    }
}
