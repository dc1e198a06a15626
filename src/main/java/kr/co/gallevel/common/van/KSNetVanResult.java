/*
 * Builds a KSNet VAN result from a raw reply table. A null table becomes a failure carrying the
 * given message, stored under "Status" "X" and "Message1". Otherwise success means a "Status"
 * other than "X", and every reply entry is copied, trimmed, into this table.
 */
package kr.co.gallevel.common.van;

import java.util.Enumeration;
import java.util.Hashtable;

import kr.co.gallevel.common.string.StringHelper;

/**
 * KSNet VAN 결과 클래스
 * 
 */
public class KSNetVanResult extends CommonVanResult {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * 생성자
	 * 
	 * @param resultMap
	 *            결과 맵<b>null 가능</b>.
	 * @param errorMessage
	 *            결과 맵이 null 일 경우 표시할 메시지
	 */
	@SuppressWarnings("rawtypes")
	public KSNetVanResult(Hashtable resultMap, String errorMessage) {

		if (resultMap == null) {

			this.setValResult(false, StringHelper.nvl(errorMessage, ""));
			this.put("Status", "X");
			this.put("Message1", StringHelper.nvl(errorMessage, ""));

		} else {

			// Only the exact value "X" marks failure, and its message is taken from "Message1".
			if (((String) resultMap.get("Status")).equals("X")) {
				String message = (String) resultMap.get("Message1");
				this.setValResult(false, message);
			} else {
				this.setValResult(true, "");
			}

			Enumeration enumeration = resultMap.keys();
			while (enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				String value = (String) resultMap.get(key);
				value = value.trim();

				this.put(key, value);
			}

		}

	}

}
