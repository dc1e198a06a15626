package com.drataro.sdk.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.drataro.sdk.IPMSConsts;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.db.PMSDB;

import java.util.ArrayList;
import java.util.List;

/**
 * 읽지 않은 메시지 수를 보여주는 뱃지.
 * 바인딩된 TextView 들에 PMSDB 의 새 메시지 수를 표시하고, requery 브로드캐스트를 받으면 다시 읽어 갱신한다.
 */
public class Badge implements IPMSConsts {

	private static Badge instance;

	private Context mContext;
	private List<TextView> mBadges = new ArrayList<TextView>();

	/** 메시지 DB 가 바뀌었을 때 (com.drataro.sdk.requery) 뱃지 갱신 */
	private BroadcastReceiver mRequeryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CLog.i("Badge:requery");
			updateBadge(String.valueOf(PMSDB.getInstance(mContext).selectNewMsgCnt()));
		}
	};

	private Badge(Context context) {
		mContext = context.getApplicationContext();
		mContext.registerReceiver(mRequeryReceiver, new IntentFilter(RECEIVER_REQUERY));
	}

	public static synchronized Badge getInstance(Context context) {
		if (instance == null) {
			instance = new Badge(context);
		}
		return instance;
	}

	/**
	 * Activity 의 TextView(id) 를 뱃지로 바인딩
	 */
	public void addBadge(Context context, int id) {
		addBadge((TextView) ((Activity) context).findViewById(id));
	}

	/**
	 * TextView 를 뱃지로 바인딩하고 현재 새 메시지 수를 표시
	 */
	public void addBadge(TextView badge) {
		if (!mBadges.contains(badge)) {
			mBadges.add(badge);
		}
		badge.setText(String.valueOf(PMSDB.getInstance(mContext).selectNewMsgCnt()));
	}

	/**
	 * 바인딩된 모든 뱃지에 새 메시지 수 표시
	 */
	public void updateBadge(String newMsgCnt) {
		for (TextView badge : mBadges) {
			badge.setText(newMsgCnt);
		}
	}

	/**
	 * requery 수신 해제 (바인딩도 풀린다)
	 */
	public void unregisterReceiver() {
		synchronized (Badge.class) {
			mContext.unregisterReceiver(mRequeryReceiver);
			mBadges.clear();
			instance = null;
		}
	}
}
