/*
 * Static string helpers: literal substring replacement, escaping of HTML markup characters, a null
 * default, and padding. The conversion methods encode a string in one charset and decode the bytes
 * in another, which reinterprets bytes rather than translating text. A null input gives "".
 */
package kr.co.gallevel.common.string;

import java.io.UnsupportedEncodingException;

public class StringHelper
{

	/**
	 * Replacement is literal (no regex) and scans left to right without overlap: replace("aaa",
	 * "aa", "b") matches at 0, moves i to 2, finds no more matches and returns "ba".
	 */
	public static String replace(String s, String findStr, String replaceStr)
	{
		if(s == null)
		{
			return "";
		}
		if(s.indexOf(findStr) == -1)
		{
			return s;
		}
		int i = 0;
		StringBuffer sb = new StringBuffer("");
		int jump = findStr.length();
		while(true) 
		{
		    int j = s.indexOf(findStr, i);
		    if(j == -1)
		        break; 
		    
		    String pre = s.substring(i, j);
		    sb.append(pre);
		    sb.append(replaceStr);
		    i = j + jump;
		}
		// Whatever follows the last match is appended unchanged.
		return sb.toString() + s.substring(i);
	}
	
	/**
	 * A null s returns "", because replace maps null to empty.
	 */
	public static String delHTML( String s )
	{
		// The ampersand must be escaped first. Otherwise the "&" in "&lt;" would become
		// "&amp;lt;".
		s = replace( s, "&", "&amp;"  );
		s = replace( s, "<", "&lt;"   );
		s = replace( s, ">", "&gt;"   );
		return s;
	}

	public static String nvl(String value, String value2)
	{
		return value != null ? value : value2;
	}
	
	public static String utfToKsc(String s)
	{
		String returnStr = "";

		if(s == null)
			returnStr = "";
		else
			try
			{
				// Any UnsupportedEncodingException is swallowed, and the method returns "".
				returnStr = new String(s.getBytes("UTF-8"), "EUC-KR");
			}
			catch(UnsupportedEncodingException e) { }
		return returnStr;
	}
			
	public static String kscToUtf(String s)
	{
		String returnStr = "";
		if(s == null)
			returnStr = "";
		else
			try
			{
				returnStr = new String(s.getBytes("EUC-KR"), "UTF-8");
			}
			catch(UnsupportedEncodingException e) { }
		return returnStr;
	}
	
	public static String ascToKsc(String s)
	{
		String returnStr = "";
		if(s == null)
			returnStr = "";
		else
			try
			{
				// "8859_1" is Java's name for ISO-8859-1, which maps each char up to U+00FF to one
				// byte. So EUC-KR bytes that were wrongly decoded as Latin-1 come back as Korean
				// text.
				returnStr = new String(s.getBytes("8859_1"), "EUC-KR");
			}
			catch(UnsupportedEncodingException e) { }
		return returnStr;
	}
			
	public static String kscToAsc(String s)
	{
		String returnStr = "";
		if(s == null)
			returnStr = "";
		else
			try
			{
				returnStr = new String(s.getBytes("EUC-KR"), "8859_1");
			}
			catch(UnsupportedEncodingException e) { }
		return returnStr;
	}
			
	public static String ascToUtf(String s)
	{
		String returnStr = "";
		if(s == null)
			returnStr = "";
		else
			try
			{
				returnStr = new String(s.getBytes("8859_1"), "UTF-8");
			}
			catch(UnsupportedEncodingException e) { }
		return returnStr;
	}
	
	/**
	 * defaultVal is returned only for null s. Otherwise the result is the converted string, even
	 * when it is "".
	 */
	public static String ascToUtf(String s, String defaultVal)
	{
		String returnStr = "";
		if(s != null)
		{
	        try
	        {
	            returnStr = new String(s.getBytes("8859_1"), "UTF-8");
	        }
	        catch(UnsupportedEncodingException e) {}
	        defaultVal = returnStr;
		}
        return defaultVal;
  }

	public static String utfToAsc(String s) {
		String returnStr = "";
		if(s == null)
			returnStr = "";
		else
			try
			{
				returnStr = new String(s.getBytes("UTF-8"), "8859_1");
			}
			catch(UnsupportedEncodingException e) { }
		return returnStr;
	}
			
	public static String utfToUtf(String s)
	{
		String returnStr = "";
		if(s == null)
			returnStr = "";
		else
			try
			{
				returnStr = new String(s.getBytes("UTF-8"), "UTF-8");
			}
			catch(UnsupportedEncodingException e) { }
		return returnStr;
	}
			
	/**
	 * addStr is prepended len minus s.length() times, so lpad("7", 3, "0") gives "007" and
	 * lpad("7", 3, "ab") gives "abab7".
	 */
	public static String lpad(String s, int len, String addStr)
	{
		String result = s;
		int templen = len - result.length();
		for(int i = 0; i < templen; i++)
			result = addStr + result;

		return result;
	}

	public static String getLPad(String strData, int intLen, String strFillText) {
        // Width is measured in bytes of the platform default charset. In UTF-8, "가" is 3 bytes, so
        // getLPad("가", 4, "0") gives "0가".
        int intBufLen = strData.getBytes().length;
        
        String strTemp = strData;

        for(int i = intBufLen; i < intLen; i++) {
                strTemp=strFillText+strTemp;
        }

        return strTemp;
	}
}
