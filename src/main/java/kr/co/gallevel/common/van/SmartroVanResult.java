package kr.co.gallevel.common.van;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Smartro VAN 결과
 * 
 */
public class SmartroVanResult extends CommonVanResult {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param resultMap
	 *            결과 맵 <b>null 일 수 있다.</b>
	 */
	public SmartroVanResult(Hashtable<String, String> resultMap) {

		if (null == resultMap) {

			this.setValResult(false, "네트웍이 단절되었거나 통신이 원활하지 않습니다."); //$NON-NLS-1$
			this.put("Res_Code", "-1"); //$NON-NLS-1$ //$NON-NLS-2$
			this.put("Message", "네트웍이 단절되었거나 통신이 원활하지 않습니다."); //$NON-NLS-1$

		} else {

			boolean resultOK = false;

			// 응답코드가 없으면 실패로 처리한다.
			try {
				// A missing code makes get return null, and the resulting exception leaves
				// resultOK false.
				resultOK = resultMap.get("Res_Code").equals("0000"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {

			}

			if (resultOK) {
				this.setValResult(true, ""); //$NON-NLS-1$
			} else {
				// A failed response reads its text from 출력메시지, while the no-response case above
				// writes to Message.
				String message = resultMap.get("출력메시지"); //$NON-NLS-1$
				this.setValResult(false, message);
			}

			Enumeration<String> enumeration = resultMap.keys();
			while (enumeration.hasMoreElements()) {
				String key = enumeration.nextElement();
				String value = resultMap.get(key);
				// Copied values are trimmed, and Hashtable holds no null values.
				value = value.trim();

				this.put(key, value);
			}

		}

	}

}
