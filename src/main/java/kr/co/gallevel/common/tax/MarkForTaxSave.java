package kr.co.gallevel.common.tax;

import kr.co.gallevel.common.string.StringHelper;

/**
 * 휴대폰번호, 신용카드번호, 현금영수증카드번호 등의 중간 내용을 가려 표시하는 클래스.
 * 
 */
public class MarkForTaxSave {

	/**
	 * 주어진 개인정보가 중간이 표시되지 않도록 하여 반환한다. 이 메소드는 신용카드번호, 휴대폰번호, 현금영수증카드번호를 인식한다.
	 * 
	 * @param 표기하려는내용
	 *            표시하려는 개인정보
	 * @return 주어진 내용의 중간 내용이 표시되지 않은 문자열
	 */
	public static String mark(String 표기하려는내용) {
		String temp = 표기하려는내용;
		temp = StringHelper.nvl(temp, "");
		temp = temp.replace("-", "");
		int 자리수 = temp.length();

		try {
			// Digit strings too long for a long also land in the catch and are treated as
			// non-numeric.
			Long.parseLong(temp);
		} catch (Exception e) {
			// 숫자가 아닌 16자리는 4자리씩 띄어 그대로 표시한다.
			if (자리수 == 16) {

				String gap1 = temp.substring(0, 4);
				String gap2 = temp.substring(4, 8);
				String gap3 = temp.substring(8, 12);
				String gap4 = temp.substring(12, 16);
				표기하려는내용 = gap1 + " " + gap2 + " " + gap3 + " " + gap4;

			}
			return 표기하려는내용;

		}

		if (자리수 == 16) {

			String gap1 = temp.substring(0, 4);
			String gap2 = temp.substring(4, 8);
			String gap3 = temp.substring(12, 16);
			// Example: 1234567812345678 becomes 1234 5678 **** 5678.
			표기하려는내용 = gap1 + " " + gap2 + " **** " + gap3;

		} else if (자리수 == 13) {

			String gap1 = temp.substring(0, 6);
			// Only the first six digits are kept, so 1234567890123 becomes 123456 *******.
			표기하려는내용 = gap1 + " *******";

		} else if (자리수 == 11) {

			String gap1 = temp.substring(0, 3);
			String gap2 = temp.substring(7, 11);
			// Example: 01012345678 becomes 010 **** 5678.
			표기하려는내용 = gap1 + " **** " + gap2;

		} else if (자리수 == 10) {

			if (temp.startsWith("010") || temp.startsWith("011") || temp.startsWith("016")
					|| temp.startsWith("017") || temp.startsWith("018") || temp.startsWith("019")) {

				String gap1 = temp.substring(0, 3);
				String gap2 = temp.substring(6, 10);
				표기하려는내용 = gap1 + " **** " + gap2;

			} else {

				String gap1 = temp.substring(0, 2);
				String gap2 = temp.substring(6, 10);
				// Other ten-digit numbers keep two leading digits, so 0212345678 becomes 02* **
				// *5678.
				표기하려는내용 = gap1 + "* ** *" + gap2;

			}

		}

		// Numeric input of any other length comes back unchanged.
		return 표기하려는내용;
	}
}
