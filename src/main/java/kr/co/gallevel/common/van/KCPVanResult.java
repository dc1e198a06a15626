package kr.co.gallevel.common.van;

import java.util.Enumeration;
import java.util.Hashtable;

import kr.co.gallevel.common.string.StringHelper;

/**
 * KCP VAN 결과 클래스
 * 
 */
public class KCPVanResult extends CommonVanResult {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param resultMap
	 *            결과 Map <b>null 가능</b>
	 * @param errorMessage
	 *            결과 메시지 (resultMap 이 null 일 때 표시할 메시지)
	 */
	public KCPVanResult(Hashtable<String, String> resultMap, String errorMessage) {

		if (null == resultMap) {

			this.setValResult(false, StringHelper.nvl(errorMessage, ""));
			// A "-1" code keeps the map consistent with the failure flag for callers that read
			// 응답코드.
			this.put("응답코드", "-1");
			this.put("응답메세지2", StringHelper.nvl(errorMessage, ""));

		} else {

			// Only "0000" counts as success; a reply without the code is a failure.
			if ("0000".equals(resultMap.get("응답코드"))) {
				this.setValResult(true, "");
			} else {
				String message = StringHelper.nvl(resultMap.get("응답메세지2"), "").trim();
				this.setValResult(false, message);
			}

			Enumeration<String> enumeration = resultMap.keys();
			while (enumeration.hasMoreElements()) {
				String key = enumeration.nextElement();
				String value = resultMap.get(key);
				// Hashtable holds no null values, so each copied value can be trimmed.
				value = value.trim();

				this.put(key, value);
			}

		}

	}

}
