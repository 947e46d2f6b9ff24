/*
 * Lists programme entries, showing each TVEntityList's label and source in rows recycled through a
 * ViewHandler tag. Like the category list, it keeps the caller's list by reference and turns null
 * into an empty list. getView only fills the two text fields.
 */
package com.fenlavan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlavan.entity.TVEntityList;
import com.quavinia.tvback.R;

import java.util.ArrayList;

public class LivelistAdapter extends BaseAdapter {

	ArrayList<TVEntityList> tvEntityLists = null;
	Context context;
	private int selected;

	public LivelistAdapter(Context context, ArrayList<TVEntityList> tvEntityLists) {
		this.context = context;
		setTvEntityLists(tvEntityLists);
		selected = 0;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	/**
	 * Null is replaced by an empty list so getCount and getItem never dereference null. A non-null
	 * list is shared with the caller, not copied.
	 */
	public void setTvEntityLists(ArrayList<TVEntityList> tvEntityLists) {
		if (tvEntityLists != null) {
			this.tvEntityLists = tvEntityLists;
		} else {
			this.tvEntityLists = new ArrayList<TVEntityList>();
		}
	}

	@Override
	public int getCount() {
		return tvEntityLists.size();
	}

	@Override
	public Object getItem(int position) {
		return tvEntityLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHandler handler = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.live_list_item, null);
			handler = new ViewHandler();
			handler.label = (TextView) convertView.findViewById(R.id.label_list);
			handler.src = (TextView) convertView.findViewById(R.id.live_list_src);
			// The tag holds the found TextViews, so recycled views skip the lookup.
			convertView.setTag(handler);
		} else {
			handler = (ViewHandler) convertView.getTag();
		}

		TVEntityList list = tvEntityLists.get(position);
		handler.label.setText(list.getLabel());
		handler.src.setText(list.getSrc());
		
		return convertView;
	}

	static class ViewHandler {
		private TextView label;
		private TextView src;
	}
}
