/*
 * Supplies a grid calendar of the 30 days ending today, padded with blank cells so the first date
 * sits under its weekday column. The constructor builds the whole list once. getView draws null
 * entries as blank, unfocusable cells, marks the position stored by setSelected, and greys out
 * days flagged unusable. Only the final seven days are usable.
 */
package com.fenlavan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlavan.entity.DateEntity;
import com.quavinia.tvback.R;

import java.util.ArrayList;
import java.util.Calendar;

public class DateAdapter extends BaseAdapter{

	Context context;
	ArrayList<DateEntity> data = new ArrayList<>();
	/**
	 * Calendar weekday of the first day, 1 for Sunday through 7 for Saturday.
	 */
	int index;
	private int selected;
	
	public DateAdapter(Context context) {
		this.context = context;
		
		Calendar calendar = Calendar.getInstance();
		// Starts 29 days back so the 30 steps below end on today.
		calendar.add(Calendar.DAY_OF_MONTH, -29);
		index = calendar.get(Calendar.DAY_OF_WEEK);
		
		// Adds index - 1 null placeholders; if the first day is a Wednesday (4), three blanks come
		// before it in a Sunday-first row.
		for (int i = 1; i < index; i++) {
			data.add(null);
		}
		for (int i = 1; i <= 30; i++) {
			DateEntity date = new DateEntity();
			date.setYear(String.valueOf(calendar.get(Calendar.YEAR)));
			date.setMonth(String.valueOf(calendar.get(Calendar.MONTH) + 1));
			date.setDay(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			date.setIsuse(true);
			
			// Only i from 24 to 30, the last seven days including today, stay usable.
			if(i > 23){
				date.setIsuse(true);
			}else{
				date.setIsuse(false);
			}
			

			data.add(date);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		// The highlight defaults to the last entry, which is today.
		selected = data.size() - 1;
	}
	
	public void setSelected(int selected) {
		this.selected = selected;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoler viewHoler;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.date_item, null);
			viewHoler = new ViewHoler();
			viewHoler.tv = (TextView) convertView.findViewById(R.id.date_day);
			convertView.setTag(viewHoler);
		}else{
			viewHoler = (ViewHoler) convertView.getTag();
		}
		
		DateEntity info = data.get(position);
		// Padding cell: its text is cleared so a recycled view shows no old day, and it cannot
		// take focus.
		if(info == null){
			viewHoler.tv.setText("");
			viewHoler.tv.setFocusable(false);
			convertView.setBackgroundResource(0);
		}else {
			viewHoler.tv.setText(info.getDay());
			if(position == selected){
				convertView.setBackgroundResource(R.drawable.date_selected);
			}else{
				convertView.setBackgroundResource(0);
			}
			
			// Applied after the selection background, so an unusable day shows the grey even when
			// selected.
			if(!info.isIsuse()){
				convertView.setBackgroundColor(Color.argb(100, 100, 100, 100));
			}
		}
		return convertView;
	}

	static class ViewHoler{
		private TextView tv;
	}
}
