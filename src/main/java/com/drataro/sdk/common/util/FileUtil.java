package com.drataro.sdk.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * MQTT 연결 로그 (앱의 files 폴더 안 connect_log.txt 에 한 줄씩 추가)
 */
public class FileUtil {

	/** 연결 로그 파일 이름 */
	public static final String CONNECT_LOG_FILE = "connect_log.txt";

	/**
	 * 연결 로그 기록
	 * 
	 * @param context
	 * 			  Context
	 * @param type
	 * 			  1: 연결 (clientId, keepAlive), 2: 연결 끊김, 3: 재연결 예약 (interval, count, 오류),
	 * 			  5: RestartReceiver 수신 (action), 6: 연결 종료
	 * @param values
	 * 			  type 별 값
	 */
	public void getConnectLogUtil(Context context, int type, Object... values) throws IOException {
		StringBuilder line = new StringBuilder();
		line.append(DateUtil.getNowDate()).append(' ');

		switch (type) {
			case 1:
				line.append("CONNECTED clientId=").append(value(values, 0)).append(" keepAlive=").append(value(values, 1)).append('s');
				break;
			case 2:
				line.append("CONNECTION LOST");
				break;
			case 3:
				line.append("RECONNECT in ").append(value(values, 0)).append("ms count=").append(value(values, 1))
						.append(" error=").append(value(values, 2));
				break;
			case 5:
				line.append("RECEIVER ").append(value(values, 0));
				break;
			case 6:
				line.append("DISCONNECTED");
				break;
			default:
				line.append("TYPE ").append(type);
				for (Object v : values) {
					line.append(' ').append(v);
				}
				break;
		}
		line.append('\n');

		File log = new File(context.getFilesDir(), CONNECT_LOG_FILE);
		synchronized (FileUtil.class) {
			Writer out = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
			try {
				out.write(line.toString());
			} finally {
				out.close();
			}
		}
	}

	private static Object value(Object[] values, int index) {
		return (values != null && index < values.length) ? values[index] : "";
	}
}
