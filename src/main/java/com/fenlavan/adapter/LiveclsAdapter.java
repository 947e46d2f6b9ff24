/*
 * Lists channel categories, with each row showing a TVEntity's label and list source. Rows are
 * recycled views whose TextViews are cached in a ViewHandler tag. The adapter holds the caller's
 * list by reference, and a null list becomes an empty one.
 */
package com.fenlavan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlavan.entity.TVEntity;
import com.quavinia.tvback.R;

import java.util.ArrayList;

public class LiveclsAdapter extends BaseAdapter {

	ArrayList<TVEntity> tvEntities = null;
	Context context;
	private int selected;

	public LiveclsAdapter(Context context, ArrayList<TVEntity> tvEntities) {
		this.context = context;
		setTvEntities(tvEntities);
		selected = 0;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list change what
	 * is shown. Null is swapped for an empty list so getCount never meets null.
	 */
	public void setTvEntities(ArrayList<TVEntity> tvEntities) {
		if (tvEntities != null) {
			this.tvEntities = tvEntities;
		} else {
			this.tvEntities = new ArrayList<TVEntity>();
		}
	}

	@Override
	public int getCount() {
		return tvEntities.size();
	}

	@Override
	public Object getItem(int position) {
		return tvEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the text form of the tv_back _id column as filled by TvBackDb.queryAll. A null
		// or non-numeric id makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(tvEntities.get(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHandler handler = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.live_cls_item, null);
			handler = new ViewHandler();
			handler.label = (TextView) convertView.findViewById(R.id.label);
			handler.live_src = (TextView) convertView.findViewById(R.id.live_src);
			// Caching the found TextViews on the view lets the else branch reuse them without
			// another findViewById.
			convertView.setTag(handler);
		} else {
			handler = (ViewHandler) convertView.getTag();
		}

		TVEntity entity = tvEntities.get(position);
		
		handler.label.setText(entity.getLabel());
		handler.live_src.setText(entity.getList_src());

		return convertView;
	}

	static class ViewHandler {
		private TextView label;
		private TextView live_src;
	}

}
