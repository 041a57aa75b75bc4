/*
 * Builds a themed dialog that lists menu entries. The Builder collects MenuItem objects in the
 * order they are added, and create() inflates the menu layout, binds those items to its ListView
 * and sends each row click to that item's listener.
 */
package com.zendera.powerbeats.lyuck.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zendera.powerbeats.app.R;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends Dialog {

	public MenuDialog(Context context, int theme) {
		super(context, theme);
	}

	public MenuDialog(Context context) {
		super(context);
	}

	public static class Builder {
		
		private Context mContext;
		
		List<MenuItem> mItems;

		public Builder(Context context) { 
			mContext = context;
			mItems = new ArrayList<MenuItem>();
		}

		/**
		 * Returns the builder so calls can be chained; items must be added before create(), which
		 * hands this list to the adapter.
		 */
		public Builder addMenuItem(MenuItem item){
			mItems.add(item);
			return this;
		}
		
		public MenuDialog create() {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme 
			final MenuDialog dialog = new MenuDialog(mContext, R.style.group_custom_dialog_style);
			View layout = inflater.inflate(R.layout.group_menu_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			ListView lv = (ListView) layout.findViewById(R.id.lv_menus);
			MenuListAdapter adapter = new MenuListAdapter(mContext, mItems);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Finds the clicked item by row position, which relies on the adapter showing
					// mItems in insertion order; the listener gets the dialog and -1, and the
					// dialog is not dismissed here.
					mItems.get(position).getListener().onClick(dialog, -1);
				}
				
			});
			
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
