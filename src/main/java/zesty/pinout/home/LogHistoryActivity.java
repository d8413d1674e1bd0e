/*
 * Lists every recorded trip from the log index table and opens the chosen one on a map. onCreate
 * finds the views. initData reads all index rows into maps for the swipe-delete list adapter and
 * shows the no-records text when there are none. setListener then wires the item tap and the
 * finish button. A tap reads the row's start and end times back from its map and passes them as
 * the extras LogDetailActivity reads.
 */
package zesty.pinout.home;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zesty.pinout.R;
import zesty.pinout.common.SwipeDeleteListview;
import zesty.pinout.database.PinoutGeoLog;
import zesty.pinout.home.adapter.LogHistoryListViewAdapter;

public class LogHistoryActivity extends Activity {

	private SwipeDeleteListview mLogHistoryListView;
	private Button mFinishBtn;
	private TextView mNoRecordsTextView;
	
 	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_history);
		mLogHistoryListView = (SwipeDeleteListview)findViewById(R.id.lv_log_history);
		TextView tvTitle = (TextView)findViewById(R.id.title_center);
		tvTitle.setText(getString(R.string.tittle_geo_logging_loglist));
		
		mFinishBtn = (Button)findViewById(R.id.btn_finish);
		mNoRecordsTextView = (TextView)findViewById(R.id.tv_no_records);

		initData();
		setListener();
		
	}

	@Override
    public void onBackPressed(){
    
    	super.onBackPressed();
    	this.finish();
    }
	
	@Override
	protected void onDestroy() {
	  	super.onDestroy();
	 }

	
	private void initData() {		
		PinoutGeoLog logDb = new PinoutGeoLog(this);
	    SQLiteDatabase db = logDb.getReadableDatabase();
	    // Reads the whole index table; each row becomes a map keyed startDate, address and
	    // endDate, the keys the click handler looks up.
	    Cursor c = db.query("pinout_geo_log_index", null, null, null, null, null, null);
	    ArrayList<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	    c.move(-1);
	    while (c.moveToNext()) {
	    	Map<String, Object> map = new HashMap<String, Object>();
	    	map.put("startDate", c.getLong(PinoutGeoLog.CI_TbIndex_StartDate));
	    	map.put("address", c.getString(PinoutGeoLog.CI_TbIndex_Address));
	    	map.put("endDate", c.getLong(PinoutGeoLog.CI_TbIndex_EndDate));
	    	list.add(map);
	    }
	   
		LogHistoryListViewAdapter adapter = new LogHistoryListViewAdapter(list, this,mLogHistoryListView);
		mLogHistoryListView.setAdapter(adapter);

		c.close();
		logDb.close();

		// 0 >= size is true only for an empty list, so the message shows just when there are no
		// trips.
		mNoRecordsTextView.setVisibility(0 >= list.size() ? View.VISIBLE : View.GONE);
	}
	
	
	private void setListener() {
		mLogHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The casts expect the adapter to return the map built in initData, whose dates
				// were boxed as Long.
				Map<String, Object> itemData = (Map<String, Object>) mLogHistoryListView
						.getItemAtPosition(position);
				long startDate = (Long) itemData.get("startDate");
				long endDate = (Long)itemData.get("endDate");
				Intent intent = new Intent();
				// These extra names must match the getLongExtra keys in LogDetailActivity, which
				// finishes when either value is 0.
				intent.putExtra("startDate", startDate);
				intent.putExtra("endDate", endDate);
				intent.setClass(LogHistoryActivity.this, LogDetailActivity.class);
				LogHistoryActivity.this.startActivity(intent);
			}
		});
		
		mFinishBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				LogHistoryActivity.this.finish();
			}
		});
	}

}
