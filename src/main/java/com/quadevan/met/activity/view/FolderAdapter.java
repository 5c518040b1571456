/*
 * Shows a list of folder entries, each a MessagesLoaderHelper with an icon, a caption and optional
 * status text. getView renders the closed spinner row and getDropDownView renders the dropdown
 * rows. The adapter keeps the caller's list itself, so changes the caller makes show up once the
 * adapter is notified.
 */
package com.quadevan.met.activity.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quadevan.contacts.R;

import java.util.ArrayList;

public final class FolderAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Every element must be a MessagesLoaderHelper, because the views cast each one without a
	 * check.
	 */
	private ArrayList folders;
	
	public FolderAdapter(Context ctx, ArrayList data){
		this.context = ctx;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.folders = data;
	}
	

	public final int getCount() {
		return this.folders.size();
	}
	
	public final View getDropDownView (int position, View convertView, ViewGroup parent){
		FolderViewHolder holder = null;
		
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.folder_item_dropdown, null);
			holder = new FolderViewHolder (convertView);
			convertView.setTag (holder);
		}
		else
			holder = (FolderViewHolder) convertView.getTag ();
		
		MessagesLoaderHelper item = (MessagesLoaderHelper) this.folders.get (position);
		// A negative iconId hides the icon; any other value is used as the image resource.
		if (item.iconId >= 0) {
			holder.iconView.setVisibility (View.VISIBLE);			
			
			holder.iconView.setImageResource (item.iconId);
		} else {
			// Dropdown rows use INVISIBLE, so a hidden icon or count still takes its space and the
			// captions line up; getView uses GONE to free that space instead.
			holder.iconView.setVisibility (View.INVISIBLE);
		}
		
		holder.nameView.setText (item.caption);
		// A null statusText means there is nothing to show; otherwise the text is shown and the
		// caption switches to the unread style.
		if (item.statusText == null) {
			holder.unreadView.setVisibility (View.INVISIBLE);
			holder.nameView.setTextAppearance (this.context, R.style.FolderListItem_Normal);
		} else {
			holder.unreadView.setVisibility (View.VISIBLE);				
			holder.unreadView.setText (item.statusText);
			holder.nameView.setTextAppearance (this.context, R.style.FolderListItem_Unread);
		}
		
		return convertView;
	}

	public final Object getItem(int position) {
		// Positions out of range throw from the list.
		return this.folders.get (position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		FolderViewHolder holder = null;
		
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.folder_item, null);
			holder = new FolderViewHolder (convertView);
			convertView.setTag (holder);
		}
		else
			holder = (FolderViewHolder) convertView.getTag ();
		
		MessagesLoaderHelper item = (MessagesLoaderHelper) this.folders.get (position);
		// Applies the same icon rule as the dropdown, but collapses the hidden icon.
		if (item.iconId >= 0) {
			holder.iconView.setVisibility (View.VISIBLE);			
			
			holder.iconView.setImageResource (item.iconId);
		} else {
			holder.iconView.setVisibility (View.GONE);
		}
		
		holder.nameView.setText (item.caption);
		if (item.statusText == null) {
			holder.unreadView.setVisibility (View.GONE);
		} else {
			holder.unreadView.setVisibility (View.VISIBLE);				
			holder.unreadView.setText (item.statusText);
		}
		
		return convertView;
	}
}
