/*
 * Builds a NICE VAN result from a raw reply table, keeping the outcome in the inherited flag and
 * message and the trimmed reply fields in this table.
 */
package kr.co.gallevel.common.van;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * NICE VAN 결과
 * 
 */
public class NiceVanResult extends CommonVanResult {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param resultMap
	 *            결과 맵 <b>null 일 수 있다.</b>
	 */
	public NiceVanResult(Hashtable<String, String> resultMap) {

		// A null table means no reply, so a fixed network-failure message and "Res_Code" "-1" are
		// recorded.
		if (null == resultMap) {

			this.setValResult(false, "네트웍이 단절되었거나 통신이 원활하지 않습니다."); //$NON-NLS-1$
			this.put("Res_Code", "-1"); //$NON-NLS-1$ //$NON-NLS-2$
			this.put("Message", "네트웍이 단절되었거나 통신이 원활하지 않습니다."); //$NON-NLS-1$

		} else {

			// Only "0000" counts as success, so a reply without the code fails.
			if ("0000".equals(resultMap.get("Res_Code"))) { //$NON-NLS-1$ //$NON-NLS-2$
				this.setValResult(true, ""); //$NON-NLS-1$
			} else {
				String message = resultMap.get("Message"); //$NON-NLS-1$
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
