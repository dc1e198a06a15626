package kr.co.gallevel.common.tax;

import kr.co.gallevel.common.string.StringHelper;

/**
 * 매출전표상의 신용(체크)카드번호 표시를 위한 클래스.
 * 
 * 카드번호의 중간 자리가 표시되지 않도록 한다.
 * 
 */
public class MarkForCreditCard {

	/**
	 * 신용카드번호의 중간 자리가 표시되지 않도록 하여 반환한다.
	 * 
	 * @param 표기하려는내용
	 *            신용카드번호 ("=" 뒤의 내용은 무시한다)
	 * @return 중간 자리가 표시되지 않은 카드번호. 숫자가 아니거나 15, 16자리가 아니면 주어진 내용 그대로
	 */
	public static String mark(String 표기하려는내용) {

		String temp = 표기하려는내용;

		// Only the part before the first "=" is counted and shown.
		temp = StringHelper.nvl(temp, "");
		temp = temp.replace("-", "");
		temp = temp.split("=")[0];
		int 자리수 = temp.length();

		try {
			Long.parseLong(temp);
		} catch (Exception e) {
			// Non-digit or empty input comes back exactly as given, hyphens included.
			return 표기하려는내용;
		}

		if (자리수 == 16) {
			String gap1 = temp.substring(0, 4);
			String gap2 = temp.substring(4, 6);
			String gap3 = temp.substring(12, 16);
			// Example: 1234567812345678 becomes 1234-56XX-XXXX-5678.
			표기하려는내용 = gap1 + "-" + gap2 + "XX-XXXX-" + gap3;
		} else if (자리수 == 15) {
			String gap1 = temp.substring(0, 4);
			String gap2 = temp.substring(4, 6);
			String gap3 = temp.substring(11, 15);
			// Example: 123456789012345 becomes 1234-56XXXX-X2345.
			표기하려는내용 = gap1 + "-" + gap2 + "XXXX-X" + gap3;
		}

		return 표기하려는내용;
	}
}
