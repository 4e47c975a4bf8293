package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;

/**
 * Represent a version string with a build number and an optional apk filename.
 * Version strings are encoded as a keyword and the version id, then '=' and the build number; this is all optionally
 * followed by square brackets that contain the filename of the .apk file for an application update.
 * @see net.dorroria.ccps.script.VersionUtils#parseVersionString(String, String)
 */
class Version {
	/**
	 * Holds Long.MIN_VALUE when parseVersionString found no match. apkFile is null when the
	 * version string had no bracketed part.
	 */
	private Long buildNumber;
	private String apkFile;
	
	public Version(Long buildNumber, String apkFile) {
		this.buildNumber = buildNumber;
		this.apkFile = apkFile;
	}
	
	@ScriptCallable
	public Long getBuildNumber(){ return buildNumber; }
	
	@ScriptCallable
	public String getApkFile(){ return apkFile; }
}
