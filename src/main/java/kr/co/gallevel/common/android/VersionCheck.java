/*
 * Checks whether the installed app's version name matches the one listed on its Play Store page.
 * The constructor reads the installed versionName, and 최신버전여부확인실행 starts an asynchronous GET of
 * the store page through URLRequester. The requester then calls back finish or fail, and each of
 * these passes one Result to the observer.
 */
package kr.co.gallevel.common.android;

import android.content.Context;
import android.content.pm.PackageInfo;

public class VersionCheck implements IURLRequestObserver {

	public enum Result {
		버전같음,
		버전다름,
		버전얻기실패,
	}

	private URLRequester requester;
	private Context context;
	private IVersionCheckObserver observer;
	private RequestAsyncHandler handler;
	private String version;

	public VersionCheck( Context context, IVersionCheckObserver observer ) {
		this.context = context;
		this.observer = observer;
		this.handler = new RequestAsyncHandler();

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch( Exception e ) {
			// On lookup failure the installed version is empty, so a non-empty store version
			// compares as 버전다름.
			version = "";
		}

	}

	public void 최신버전여부확인실행() {

		requester = new URLRequester(this);
		requester.setAsync( handler );
		requester.setMethod( "GET" );

		String 주소 = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
		requester.submitWithUrl( 주소, null );
	}

	@Override
	public void finish(URLRequester request, String result) {

		// Read the version shown on the store page and compare it with the installed one
		String[] gap = result.split("<dd itemprop=\"softwareVersion\">");
		// A single piece means the marker was not found in the page.
		if ( gap.length > 1 ) {
			// Takes the text between the marker and the next closing tag, so " 1.2.3 </dd>" yields
			// "1.2.3".
			String 버전 = gap[1].split("</dd>")[0].trim();
			if ( 버전.equals( version ) ) {
				observer.result( Result.버전같음, 버전 );
			}
			else {
				observer.result( Result.버전다름, 버전 );
			}
		}
		else {
			observer.result( Result.버전얻기실패, "" );
		}
	}

	@Override
	public void fail(URLRequester request) {
		// A failed request is reported the same way as an unparsable page, with an empty version.
		observer.result( Result.버전얻기실패, "" );
	}

}
