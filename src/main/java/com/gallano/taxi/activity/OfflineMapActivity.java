/*
 * Lists offline map packages for a fixed set of cities through the Baidu MKOfflineMap API, shows
 * each package's install or download state, and lets the user expand a row, check it, start or
 * pause its download, or delete it. onCreate sets up the data first: it starts the shared
 * BMapManager, initializes the offline map with this activity as listener, scans local data,
 * builds the city list and creates the adapter. It then binds the list view and registers a logout
 * receiver. The adapter reads each city's state from mOfflineMap every time a row is drawn.
 * Download callbacks refresh the list and update an "is_offlinemap_installed" preference when the
 * driver's current city finishes.
 */
package com.gallano.taxi.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKOLSearchRecord;
import com.baidu.mapapi.MKOLUpdateElement;
import com.baidu.mapapi.MKOfflineMap;
import com.baidu.mapapi.MKOfflineMapListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements MKOfflineMapListener so that passing this to mOfflineMap.init routes download
 * progress to onGetOfflineMapState.
 */
public class OfflineMapActivity extends RootActivity implements MKOfflineMapListener
{
	
	private Button backBtn;
	private ListView cityLv;
	/**
	 * Holds one search record for each name in CityNames that matched exactly one city, in
	 * CityNames order; a row's position indexes both this list and the adapter's expand flags.
	 */
	private List<MKOLSearchRecord> mCityList;
	
	// The manager of the offline map data
	private MKOfflineMap mOfflineMap;
	// The Baidu map engine manager
	private BMapManager mBMapManager;
	/**
	 * The six names searched when the activity starts; a name that yields no record or several
	 * records gets no row.
	 */
	private final String[] CityNames = {"北京","上海","广州","深圳","武汉","成都"};
	private CityListAdapter mCityListAdapter;
	
	private MainApp mMainApp;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private MReceiver mReceiver;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_offline_map);

		// Order matters: initVars creates the adapter that initControls attaches to the list view.
		initVars();
		initControls();
		initBroadcastReceiver();

	}

	private void initVars()
	{
		mMainApp = (MainApp) getApplication();
		mBMapManager = mMainApp.getAppData().mBMapManager;
    	// The manager is started before mOfflineMap.init receives it.
    	mBMapManager.start();
    	
    	mOfflineMap = new MKOfflineMap();
    	mOfflineMap.init(mBMapManager, this);
    	/**
         * 扫描本地离线地图数据
         */
    	mOfflineMap.scan();
    	
    	// Must run before the adapter is constructed, because the adapter sizes its flag list from
    	// mCityList.
    	initCityList();
    	
    	mCityListAdapter = new CityListAdapter(this);
	}
	
	public void initControls()
	{
		backBtn = (Button) this.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OfflineMapActivity.this.finish();
			}
		});

		cityLv = (ListView) findViewById(R.id.city_lv);
		cityLv.setAdapter(mCityListAdapter);
	}
	
	private void initBroadcastReceiver()
	{
    	IntentFilter filter = new IntentFilter();
    	// These action strings must match the ones MReceiver compares against.
    	filter.addAction("login_out_action");
    	filter.addAction("invalid_user_action");
    	mReceiver = new MReceiver();
    	registerReceiver(mReceiver, filter);       
    }
	
	private void initCityList()
	{
		mCityList = new ArrayList<MKOLSearchRecord>();
		for (int i = 0; i != CityNames.length; ++i)
		{
			ArrayList<MKOLSearchRecord> searchResult = mOfflineMap.searchCity(CityNames[i]);
			// Only an exact single match is accepted; a null result or one with two candidate
			// records is skipped.
			if (searchResult != null && searchResult.size() == 1)
			{
				mCityList.add(searchResult.get(0));
			}
		}
		// When no name matched, the list stays empty and the adapter shows zero rows, so only this
		// toast tells the user why.
		if (mCityList.size() == 0)
		{
			AppUtils.toastMessageLong(OfflineMapActivity.this, getResources().getString(R.string.get_citylist_failed_tips));
		}
		
	}
	
	@Override
    public void onDestroy()
	{
   		 // Pairs with registerReceiver in initBroadcastReceiver.
   		 unregisterReceiver(mReceiver);
   		 mOfflineMap.destroy();
   		super.onDestroy();
   	}
	
	class CityListAdapter extends BaseAdapter implements View.OnClickListener
    {
    	private LayoutInflater mLayoutInflater;
    	/**
    	 * Expanded state of each row, indexed by position, all false at first; mCityList is not
    	 * changed after construction, so the sizes stay equal.
    	 */
    	private List<Boolean> mItemClickTags;

        public CityListAdapter(Context context)
        {
            mLayoutInflater = LayoutInflater.from(context);
            mItemClickTags = new ArrayList<Boolean>();
            for (int i = 0; i != mCityList.size(); ++i)
            {
            	mItemClickTags.add(false);
            }
        }

        @Override
        public int getCount()
        {
            return mCityList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself, not the city record.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
        	// Inflates a fresh view on every call and ignores convertView, so all tags, listeners
        	// and texts are set anew on each bind.
        	convertView = mLayoutInflater.inflate(R.layout.list_city_item, null);

        	LinearLayout upperLl = (LinearLayout) convertView.findViewById(R.id.upper_ll);
        	// onClick parses this position back from the tag's string form to toggle the row.
        	upperLl.setTag(position);
        	upperLl.setOnClickListener(this);
        	
        	LinearLayout lowerLl = (LinearLayout) convertView.findViewById(R.id.lower_ll);
            // Expand or collapse the lower panel of the item
            if (mItemClickTags.get(position))
            {
            	lowerLl.setVisibility(View.VISIBLE);
            }
            else
            {
            	lowerLl.setVisibility(View.GONE);
            }

        	TextView cityNameTv = (TextView) convertView.findViewById(R.id.city_tv);
        	// Integer division truncates; for example, a size of 15800000 shows as "15M", and
        	// anything under 1000000 shows as "0M".
        	cityNameTv.setText(mCityList.get(position).cityName + "(" + mCityList.get(position).size / 1000000 + "M)");
        	
        	Button checkBtn = (Button) convertView.findViewById(R.id.check_btn);
        	// The three buttons carry the cityID rather than the position, so onClick can query
        	// mOfflineMap for them directly.
        	checkBtn.setTag(mCityList.get(position).cityID);
        	checkBtn.setOnClickListener(this);
        
        	Button switchBtn = (Button) convertView.findViewById(R.id.switch_btn);
        	switchBtn.setTag(mCityList.get(position).cityID);
        	switchBtn.setOnClickListener(this);
        	
        	Button deleteBtn = (Button) convertView.findViewById(R.id.delete_btn);
        	deleteBtn.setTag(mCityList.get(position).cityID);
        	deleteBtn.setOnClickListener(this);
        	
        	TextView stateTv = (TextView) convertView.findViewById(R.id.state_tv);

            // A null element means the map has no download record for this city, which the else
            // branch shows as uninstalled.
            MKOLUpdateElement element = mOfflineMap.getUpdateInfo(mCityList.get(position).cityID);
            if (element != null)
            {
            	// Finished download or installation 
            	if (element.ratio == 100 || element.status == MKOLUpdateElement.FINISHED)
            	{
            		switchBtn.setText(getResources().getString(R.string.update_map));
            		// A ratio of 100 counts as finished even if the status differs, and the switch
            		// button is disabled so a complete map cannot be toggled.
            		switchBtn.setEnabled(false);
            		stateTv.setText(getResources().getString(R.string.map_installed));
            		stateTv.setTextColor(getResources().getColor(R.color.black));
            	}
            	else
            	{
                	// Any other status leaves the switch button and state text as they come from
                	// the layout.
                	switch (element.status)
                	{
                		case MKOLUpdateElement.DOWNLOADING:
                		{
                			switchBtn.setText(getResources().getString(R.string.pause_download));
                			// %d takes the ratio and %% prints a literal percent sign; for
                			// example, a ratio of 42 ends in "42%".
                			stateTv.setText(String.format("正在下载%d%%", element.ratio));
                    		stateTv.setTextColor(getResources().getColor(R.color.sky_blue));
                			break;
                		}
                		case MKOLUpdateElement.WAITING:
                		{
                			switchBtn.setText(getResources().getString(R.string.pause_download));
                			stateTv.setText(String.format("等待下载%d%%", element.ratio));
                    		stateTv.setTextColor(getResources().getColor(R.color.sky_blue));
                			break;
                		}
                		case MKOLUpdateElement.SUSPENDED:
                		{
                			switchBtn.setText(getResources().getString(R.string.start_download));
                			stateTv.setText(String.format("暂停下载%d%%", element.ratio));
                    		stateTv.setTextColor(getResources().getColor(R.color.crimson));
                    		break;
                		}
                		default: 
                		{
                			break;
                		}
                	}
            	}
            }
            else
        	{
        		stateTv.setText(getResources().getString(R.string.map_uninstalled));
        		stateTv.setTextColor(getResources().getColor(R.color.black));
        	}
            
            return convertView;
        }
        
        @Override
        public void onClick(View v)
        {
        	// One listener serves every clickable view in all rows and dispatches on the view id.
        	switch(v.getId())
        	{
        		case R.id.upper_ll:
        		{
        			int position = Integer.parseInt(v.getTag().toString());
        			// Only flips the flag; the notifyDataSetChanged at the end redraws the row
        			// with its lower panel shown or hidden.
        			mItemClickTags.set(position, !mItemClickTags.get(position));
        			break;
        		}
        		case R.id.check_btn:
        		{
        			int cityId = Integer.parseInt(v.getTag().toString());
        			MKOLUpdateElement element = mOfflineMap.getUpdateInfo(cityId);
        			if (element != null)
        			{
                    	if (element.ratio == 100 || element.status == MKOLUpdateElement.FINISHED)
                    	{
                    		AppUtils.toastMessageShort(OfflineMapActivity.this, getResources().getString(R.string.check_map_tips));
                    	}
                    	else 
                    	{
                    		AppUtils.toastMessageShort(OfflineMapActivity.this, getResources().getString(R.string.map_download_unfinished_tips));
                    	}
        			}
        			else
        			{
        				AppUtils.toastMessageShort(OfflineMapActivity.this, getResources().getString(R.string.map_uninstalled_tips));
        			}
        			break;
        		}
        		case R.id.switch_btn:
        		{
    				// No external SD card is detected
    				if (!AppUtils.isExternalSDCardExist())
    	    		{
    	    			AppUtils.toastMessageShort(OfflineMapActivity.this, getResources().getString(R.string.no_sdcard_tips));
    	    			return;
    	    		}
        			
        			int cityId = Integer.parseInt(v.getTag().toString());
        			MKOLUpdateElement element = mOfflineMap.getUpdateInfo(cityId);
                	if (element != null)
                	{
                		// Each branch refreshes and returns itself, so the refresh at the end of
                		// the method is not reached.
                		switch (element.status)
                    	{
                    		case MKOLUpdateElement.DOWNLOADING:
                    		{
                    			mOfflineMap.pause(cityId);
                    			notifyDataSetChanged();
                    			return;
                    		}
                    		case MKOLUpdateElement.WAITING:
                    		{
                    			mOfflineMap.pause(cityId);
                    			notifyDataSetChanged();
                    			return;
                    		}
                    		case MKOLUpdateElement.SUSPENDED:
                    		{
                    			mOfflineMap.start(cityId);
                    			notifyDataSetChanged();
                    			return;
                    		}
                    		// FINISHED and any other status only refresh the list.
                    		default: 
                    		{
                    			notifyDataSetChanged();
                    			return;
                    		}
                    	}
                	}
                	else
                	{
                		// Without a record, start begins a new download for the city; control then
                		// falls through to the final refresh.
                		mOfflineMap.start(cityId);
                	}
        	    	break;
        		}
        		case R.id.delete_btn:
        		{
        			// Declared final so the dialog's click listener can use it later.
        			final int cityId = Integer.parseInt(v.getTag().toString());
        			final MKOLUpdateElement element = mOfflineMap.getUpdateInfo(cityId);
                	// With no record there is nothing to delete, so only the final refresh
                	// happens.
                	if (element != null)
                	{
                		new AlertDialog.Builder(OfflineMapActivity.this).setTitle("提示")
                        .setMessage(getResources().getString(R.string.delete_map_tips))
                        .setPositiveButton("确定",  new DialogInterface.OnClickListener() 
            			{
    	                    public void onClick(DialogInterface dialog, int whichButton) 
    	                    {	
    	                    	// When the deleted map belongs to the driver's current city, the
    	                    	// preference is set to false, the reverse of what
    	                    	// onGetOfflineMapState sets when a download finishes.
    	                    	if (mMainApp.getAppData().getDriverGeo().mCity != null && mMainApp.getAppData().getDriverGeo().mCity.equals(element.cityName))
    	                    	{
    	                    		getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("is_offlinemap_installed", false).commit();
    	                    	}
    	                    	mOfflineMap.remove(cityId);
    	                    	// Refreshes again after removal, because the refresh at the end of
    	                    	// onClick ran when the dialog was shown, not when it was
    	                    	// confirmed.
    	                    	notifyDataSetChanged();
    	                    }
    	                }).setNegativeButton("取消",null).show();
                	}
        			break;
        		}
        		default:
        		{
        			break;
        		}
        	}
        	
        	// Reached by a row toggle, a check, a delete click and a switch click with no existing
        	// record.
        	notifyDataSetChanged();
        }
    }
	
	/**
	 * Called when the state of an offline map changes
	 */
	@Override
	public void onGetOfflineMapState(int type, int state)
	{
		// Only TYPE_DOWNLOAD_UPDATE is handled; for it, state is used as the city id passed to
		// getUpdateInfo.
		switch (type)
		{
			case MKOfflineMap.TYPE_DOWNLOAD_UPDATE:
			{
				MKOLUpdateElement element = mOfflineMap.getUpdateInfo(state);
				if (element != null)
				{
					if (element.ratio == 100 || element.status == MKOLUpdateElement.FINISHED)
					{
						// Refresh the status of offline map of current city
						if (mMainApp.getAppData().getDriverGeo().mCity != null && mMainApp.getAppData().getDriverGeo().mCity.equals(element.cityName))
						{
							// Sets true only when the finished city equals the driver's current
							// city; a null city skips this.
							getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("is_offlinemap_installed", true).commit();
						}
					}
					// Refreshes on every progress update for a city that has a record, finished or
					// not, so the percentages in the rows update live.
					mCityListAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
		
	}
	
    class MReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// An invalid user is sent to LoginActivity with the reason from the broadcast passed
			// along, and this screen closes.
			if (intent.getAction().equals("invalid_user_action"))
			{
				Intent loginIntent = new Intent();
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Combined with SINGLE_TOP, this clears the activities above an existing
				// LoginActivity and reuses that instance.
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("login_out_reason", intent.getStringExtra("login_out_reason"));
				loginIntent.setClass(OfflineMapActivity.this, LoginActivity.class);
				
				OfflineMapActivity.this.startActivity(loginIntent);
				
				OfflineMapActivity.this.finish();
			}
			else if (intent.getAction().equals("login_out_action"))
			{
				// A logout broadcast only closes this screen.
				OfflineMapActivity.this.finish();
			}
		}
    }

}
