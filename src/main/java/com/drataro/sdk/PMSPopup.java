package com.drataro.sdk;

import android.content.Context;

/**
 * PMS 기본 팝업(PushPopupActivity) 설정 : 사용 여부와 팝업 제목
 */
public class PMSPopup {

	private static PMSPopup instance;

	private String mPackageName;
	private Boolean mState;
	private String mTitle;

	private PMSPopup() {
	}

	/**
	 * @param context
	 *            Context
	 * @param packageName
	 *            팝업 리소스(layout, id)를 찾을 패키지
	 * @param state
	 *            true 이면 푸시 제목 대신 title 을 팝업 제목으로 사용
	 * @param title
	 *            팝업 제목
	 */
	public static PMSPopup getInstance(Context context, String packageName, Boolean state, String title) {
		if (instance == null) {
			instance = new PMSPopup();
		}
		instance.mPackageName = packageName != null ? packageName : context.getPackageName();
		instance.mState = state;
		instance.mTitle = title;
		return instance;
	}

	/**
	 * 팝업 리소스 ID (설정한 패키지에서 찾는다)
	 */
	public int getResId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, mPackageName);
	}

	/**
	 * 팝업 제목 : state 가 true 이고 title 이 있으면 title, 아니면 푸시 제목
	 */
	public String getTitle(String pushTitle) {
		if (Boolean.TRUE.equals(mState) && mTitle != null && mTitle.length() > 0) {
			return mTitle;
		}
		return pushTitle;
	}
}
