package com.solrodex.app.msgbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralbelio.NRC.NRC;
import com.ralbelio.NRC.R;
import com.drataro.sdk.PMS;
import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.api.request.NewMsg;
import com.drataro.sdk.api.request.ReadMsg;
import com.drataro.sdk.bean.Msg;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.DateUtil;
import com.drataro.sdk.common.util.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoxActivity extends Activity {

	private static final String TAG = "MessageBoxActivity";
	/**
	 * Public and static, so it can be set before the activity starts; onCreate passes it to
	 * PMS.getInstance.
	 */
	public static String PROJECT_ID = "YOUR_PROJECT_ID";
	private Context mContext = null;
	private transient PMS pms = null;
	private Cursor c = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		pms = PMS.getInstance(mContext, PROJECT_ID);

		setContentView(R.layout.activity_message_box);	
		
		Button mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(onClickListener);
	}

	@Override
	protected void onResume() {

		String userId = new Prefs(mContext).getString("max_user_msg_id");

		NewMsg newMsg = new NewMsg(mContext);
		// The ListView is filled only in this callback, so it stays empty until the request
		// responds. The list comes from pms, and resultData is not read.
		newMsg.request("N", userId, "-1", "1", "30", new APIManager.APICallback() {
			@Override
			public void response(String type, JSONObject resultData) {

				// Each response closes the cursor it replaces. onStop and onDestroy close whichever
				// cursor c holds last, and c stays null until the first response.
				if (c != null)
					c.close();
				c = pms.selectMsgList(1, 9999);
				final MessageListCursorAdapter adapter = new MessageListCursorAdapter(mContext, c, false);

				CLog.i(TAG + "msgListSize:" + c.getCount());

				ListView lv = (ListView) findViewById(R.id.listView1);

				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {

						// CursorAdapter.getItem moves the adapter's cursor to the tapped row and
						// returns it, so Msg reads that message.
						Cursor cl = (Cursor) adapter.getItem(position);
						Msg msg = new Msg(cl);
						
						// 읽음 처리 API
						JSONObject read = new JSONObject();
						try {
							// A JSONException here is only printed, and the request is still sent
							// with whatever fields were put.
							read.put("msgId", msg.msgId);
							read.put("workday", DateUtil.getNowDate());

						} catch (JSONException e) {
							e.printStackTrace();
						}

						JSONArray jsAr = new JSONArray();
						jsAr.put(read);

						ReadMsg readMsg = new ReadMsg(mContext);
						// The activity starts without waiting for this response, which is only
						// logged.
						readMsg.request(jsAr, new APIManager.APICallback() {
							@Override
							public void response(String type, JSONObject resultData) {

								CLog.i(TAG + resultData.toString());
							}
						});
																		
						Intent intent = new Intent( mContext, NRC.class);
						// With SINGLE_TOP and CLEAR_TOP together, a running NRC instance is
						// brought forward and given this intent instead of a new one being
						// stacked.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setAction(Intent.ACTION_VIEW);
						Uri uri = Uri.parse("nrc://browser?url=" + msg.appLink);
						intent.setData(uri);
						mContext.startActivity(intent);
					}
				});

			}
		});

		super.onResume();
	}


	@Override
	protected void onStop() {
		if (c != null)
			c.close();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (c != null)
			c.close();

		super.onDestroy();
	}
	
	/**
	 * Wired only to btn_back in onCreate; it finishes the activity.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int id = v.getId();
			
			switch (id) {
			
			case R.id.btn_back:
				
				finish();
				break;
				
			}
		}
	};
	
}
