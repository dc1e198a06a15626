/*
 * Supplies an app's name, server address and port, user credentials and a parameter map.
 */
package kr.co.gallevel.common.android;

import java.util.HashMap;

public interface IConfig {

	public String getAppName();
	public String getServerIp();
	public String getServerPort();
	public String getUserId();
	public String getUserPassword();
	public HashMap<String, Object> getParameterDic();
	
}
