/*
 * Callback receiving a VersionCheck result together with the target version.
 */
package kr.co.gallevel.common.android;

public interface IVersionCheckObserver {

   public void result(VersionCheck.Result result, String targetVersion);
}
