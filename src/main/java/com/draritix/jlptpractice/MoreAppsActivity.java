/*
 * Lists other apps, data and sites, each built from one entry of the more_apps string array.
 * onCreate shows the layout and starts a thread that runs dataCollector. That thread posts
 * MSG_LOAD_START, which clears the list, fills the shared items field, then posts MSG_LOAD_FINISH,
 * which inflates one view per item. Tapping a view opens its link through OnItemClickListener.
 */
package com.draritix.jlptpractice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritix.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.Locale;

public class MoreAppsActivity extends Activity {
	
	private static final int MSG_LOAD_START = 0x1;
	private static final int MSG_LOAD_FINISH = 0x2;
	
	/**
	 * Lets the Runnable pass the activity as context, since this inside it names the Runnable.
	 */
	private MoreAppsActivity myself;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_apps);		
		myself = this;
		new Thread(dataCollector).start();
	}

	/**
	 * Written by the loader thread before it posts MSG_LOAD_FINISH, which is the only message that
	 * reads it.
	 */
	private ArrayList<AppItem> items;
	
	static class AppItem {
		enum TYPE {
			APP, DATA, SITE
		};
		
		TYPE mType;
		int mImageResId;
		String mTitle;
		String mDesc;
		String mData;
		Context mContext;
		
		/**
		 * Needs at least five fields in the order type, drawable name, title, description, data;
		 * an entry with fewer throws, and a colon inside a field shifts the rest.
		 */
		AppItem(final Context context, final String[] tuple){
			// The first field must name a TYPE in any case, or valueOf throws; it is upper-cased
			// by English rules whatever the device's language.
			mType = TYPE.valueOf(tuple[0].toUpperCase(Locale.ENGLISH));
			mImageResId = AndroidUtils.getResourceId(context, tuple[1], R.drawable.class);
			mTitle = tuple[2];
			mDesc = tuple[3];
			mData = tuple[4];
			mContext = context;
		}
		
		int getImageResId(){
			// Ids of zero or less fall back to the default drawable.
			return mImageResId > 0 ? mImageResId : R.drawable.more_apps_default ;
		}
		
		String getTypeString(){
			switch(mType){
			case APP:
				return mContext.getString(R.string.more_apps_type_app);
			case DATA:
				return mContext.getString(R.string.more_apps_type_data);
			case SITE:
				return mContext.getString(R.string.more_apps_type_site);
			default:
				return "---";
			}
		}
	}

	private Runnable dataCollector = new Runnable(){

		@Override
		public void run() {
			handler.sendEmptyMessage(MSG_LOAD_START);

			items = new ArrayList<AppItem>();
			String arrItems[] = getResources().getStringArray(R.array.more_apps);
			
			for(String s : arrItems){
				// Splitting on ":" turns "app:icon:Title:Desc:pkg" into five fields.
				String parts[] = s.split(":");
				items.add(new AppItem(myself, parts));
			}

			handler.sendEmptyMessage(MSG_LOAD_FINISH);
		}		
	};

	/**
	 * Created with the activity, so its messages are handled on that thread and may touch views,
	 * which the loader thread does not.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			ViewGroup parent;
			switch(msg.what){
			case MSG_LOAD_START:
				parent = (ViewGroup) findViewById(R.id.more_apps_list);
				parent.removeAllViews();
				break;
			case MSG_LOAD_FINISH:
				parent = (ViewGroup) findViewById(R.id.more_apps_list);
				
				for(AppItem i : items){
					// Inflated without a parent; addView below attaches it.
					ViewGroup cont  = (ViewGroup) getLayoutInflater().inflate(R.layout.more_apps_item, null);

					//the views inside an item are looked up by tag
					ImageView icon = (ImageView) cont.findViewWithTag("icon");
					icon.setImageResource(i.getImageResId());
					
					TextView title = (TextView) cont.findViewWithTag("title");
					title.setText(i.mTitle);
					
					TextView desc = (TextView) cont.findViewWithTag("desc");
					desc.setText(i.mDesc);
					
					TextView type = (TextView) cont.findViewWithTag("type");
					type.setText(i.getTypeString());

					//custom onClickListener that holds data about this item
					cont.setOnClickListener(new OnItemClickListener(i));
					
					parent.addView(cont);
				}
				break;
			}
		}
		
	};
	
	/**
	 * Click listener that holds the item it opens.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		private AppItem mAppItem;
		
		OnItemClickListener(final AppItem item){
			mAppItem = item;
		}
		
		@Override
		public void onClick(View v) {
			String link = mAppItem.mType == AppItem.TYPE.SITE ? 
						"http://"+mAppItem.mData : 
						"market://details?id="+mAppItem.mData;
			final Intent intent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse(link));
			// Without an app for the link, the tap does nothing.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e("JLPTPractice", "Nothing opens " + link, e);
			}
		}
		
	}
}
