package kr.co.gallevel.common.van;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * KIS VAN 결과 클래스
 * 
 */
public class KISVanResult extends CommonVanResult {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param resultMap
	 *            결과 맵 <b>null 일 수 있다.</b>
	 */
	public KISVanResult(Hashtable<String, String> resultMap) {

		if (null == resultMap) {

			// Without a response the result is a failure with a fixed network error text, also
			// stored under Message1.
			this.setValResult(false, "네트워크 오류 입니다. 잠시후 시도해 주세요."); //$NON-NLS-1$
			this.put("Status", "-1"); //$NON-NLS-1$ //$NON-NLS-2$
			this.put("Message1", "네트워크 오류 입니다. 잠시후 시도해 주세요."); //$NON-NLS-1$ //$NON-NLS-2$

		} else {

			// Only "0000" counts as success, and otherwise the text comes from NOTICE.
			if ("0000".equals(resultMap.get("Status"))) { //$NON-NLS-1$ //$NON-NLS-2$
				this.setValResult(true, "");
			} else {
				String message = resultMap.get("NOTICE"); //$NON-NLS-1$
				this.setValResult(false, message);
			}

			Enumeration<String> enumeration = resultMap.keys();
			while (enumeration.hasMoreElements()) {
				String key = enumeration.nextElement();
				String value = resultMap.get(key);
				value = value.trim();

				this.put(key, value);
			}

		}

	}

}
