/*
 * Base activity that fetches the NRCShare instance in onCreate, so getNRCShare returns null until
 * then.
 */
package com.ralbelio.NRC.common;

import android.os.Bundle;

import kr.co.gallevel.common.android.CommonActivity;
import kr.co.gallevel.common.android.IConfig;

public class NRCCommonActivity extends CommonActivity {
	
	protected NRCShare share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		share = NRCShare.getInstance(this);
	}
	
	@Override
	public IConfig getConfig() {
		return null;
	}
	
	
	public NRCShare getNRCShare() {
		return this.share;
	}
}
