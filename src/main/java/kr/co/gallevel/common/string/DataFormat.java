package kr.co.gallevel.common.string;

import java.text.DecimalFormat;

public class DataFormat {
	
	/** 왼쪽 정렬 */
	public static final int ALIGN_LEFT = 0;
	
	/** 오른쪽 정렬 */
	public static final int ALIGN_RIGHT = 1;
	
	/** 중앙으로 정렬 */
	public static final int ALIGN_CENTER = 2;
	
	/**
	 * 주어진 정수값을 indexer 내용에 따라 포맷팅 결과를 반환하는 메소드.
	 * @param value : 주어진 정수값
	 * @param indexer : DecimalFormat 포맷 텍스트
	 * @return result : 반환 결과값
	 */
	public static String format(long value, String indexer) {
		// A new DecimalFormat is built on every call because DecimalFormat instances are not
		// thread-safe.
		DecimalFormat formatter = new DecimalFormat(indexer);
		return formatter.format(value);
	}
	
	/**
	 * 주어진 실수값을 indexer 내용에 따라 포맷팅 결과를 반환하는 메소드.
	 * @param value : 주어진 실수값
	 * @param indexer : DecimalFormat 포맷 텍스트
	 * @return result : 반환 결과값
	 */
	public static String format(double value, String indexer) {
		DecimalFormat formatter = new DecimalFormat(indexer);
		return formatter.format(value);
	}
	
	/**
	 * 주어진 문자열의 형식을 format 길이에 align 방식에 따라 포맷팅한다.
	 * @param src : 포맷팅 하고자 하는 문자열
	 * @param format : 포맷팅 길이로 참조될 형식 문자열
	 * @param align : 포맷팅 후 정렬 방식 (LEFT(0) : 왼쪽, RIGHT(1) : 오른쪽, CENTER(2) : 중앙)
	 * @return result : 최종 포맷팅 결과
	 */
	public static String format(String src, String format, int align)
	{
		// The EUC-KR byte length of src is compared with the character length of format. With a
		// format of 5 characters, src "가A" counts as 3, so LEFT appends format characters 3 and 4.
		int fLen = format.length();
		int srcLen = 0;
		try {
			// If EUC-KR is unsupported, srcLen stays 0 and the full format length is treated as
			// padding.
			srcLen = src.getBytes("euc-kr").length;
		} catch (Exception e) {

		}
		// When src is already as long as the format or longer, it is returned unchanged and never
		// truncated. The align value is not checked in that case.
		if(fLen > srcLen)
		{
			if(align == ALIGN_LEFT)
			{
				for (int j = srcLen; j < fLen; j++) {
					src += format.charAt(j);
				}
			}
			else if(align == ALIGN_RIGHT)
			{
				int tempLen = fLen-srcLen;
				String temp = "";
				for(int i=0;i<tempLen;i++){
					temp += format.charAt(i);
				}
				src = temp+src;
			}
			else if(align == ALIGN_CENTER)
            {
                if(src.length() <= format.length())
                {
                    // CENTER uses character lengths, not bytes, and the odd leftover goes to the
                    // suffix. With fLen 10 and a 3-character src, that gives 3 prefix and 4 suffix
                    // characters.
                    int pLen = (fLen - src.length()) / 2;
                    int sLen = 0;
                    if(pLen * 2 == (fLen - src.length()))
                    {
                        sLen = pLen;
                    } else
                    {
                        sLen = pLen + 1;
                    }
                    String pre = format.substring(0, pLen);
                    String suf = format.substring(format.length() - sLen, format.length());
                    src = pre + src + suf;
                }
            } else
			{
				throw new IllegalArgumentException("#align is invalid");
			}	
		}
		return src;
	}
}
