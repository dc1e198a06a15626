package com.solrodex.app.msgbox;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbelio.NRC.R;
import com.drataro.sdk.bean.Msg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Binds push message rows from the SDK cursor, keeping a ViewHolder in each row's tag.
 */
public class MessageListCursorAdapter extends CursorAdapter {

	Msg msg;
	LayoutInflater inflater;

	public MessageListCursorAdapter(Context context, Cursor c, boolean autoRequery) {

		super(context, c, autoRequery);
	}

	static class ViewHolder {
		int titleIndex;
		int contentIndex;
		int readynIndex;
		int date_index;

		TextView txt_title;
		TextView txt_content;
		TextView txt_readyn;
		TextView txt_date;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// newView always sets this tag, so views made by this adapter always carry a holder.
		ViewHolder holder = (ViewHolder) view.getTag();

		// msg is overwritten per bound row and only holds the last one.
		msg = new Msg(cursor);

		holder.txt_title.setText(msg.pushTitle);
		holder.txt_content.setText(msg.pushMsg);
		holder.txt_readyn.setText(msg.readYn);
		holder.txt_date.setText(convertFormat(msg.regDate, msg.expireDate));

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// inflate 된 뷰가 없다면 새로 inflate 한다.
		View view = LayoutInflater.from(context).inflate(R.layout.msgbox_detail, null);

		ViewHolder holder = new ViewHolder();

		holder.txt_title = (TextView) view.findViewById(R.id.txt_msg_title);
		holder.txt_content = (TextView) view.findViewById(R.id.txt_msg_content);
		holder.txt_readyn = (TextView) view.findViewById(R.id.txt_msg_readyn);
		holder.txt_date = (TextView) view.findViewById(R.id.txt_msg_date);

		view.setTag(holder);

		return view;
	}

	/**
	 * Turns two yyyyMMddkkmmss stamps into "yyyy.MM.dd ~ yyyy.MM.dd". kk is the 1-24 hour. Both
	 * formats use the default time zone, so the day shown matches the day in the stamp. A stamp that
	 * is missing or does not parse (a row a push stored, with expiry "0") leaves both dates empty.
	 */
	private String convertFormat(String reg, String expire) {

		// 날짜변환
		String temp_date = "";
		String temp_date_ex = "";

		SimpleDateFormat sdfOrg = new SimpleDateFormat("yyyyMMddkkmmss");
		SimpleDateFormat sdfCon = new SimpleDateFormat("yyyy.MM.dd");

		Date org_reg = null;
		Date org_exp = null;

		try {
			org_reg = sdfOrg.parse(reg);
			org_exp = sdfOrg.parse(expire);
			temp_date = sdfCon.format(org_reg);
			temp_date_ex = sdfCon.format(org_exp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		StringBuilder date = new StringBuilder(temp_date).append(" ~ ").append(temp_date_ex);

		return date.toString();
	}
}
