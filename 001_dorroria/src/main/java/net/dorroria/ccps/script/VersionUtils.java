/*
 * Static helpers that read the build number and date from i18n strings, and that parse version
 * strings and install update files for scripts. Platform work is done by the subclass instance
 * held in IMPL, which must be assigned before parseVersionString or installAPK runs.
 */
package net.dorroria.ccps.script;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.i18n.I18NFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class VersionUtils implements CCPSLoadable
{

    public static VersionUtils IMPL = null;

	@ScriptCallable
    public static String getBuildInformation()
    {
        String buildInfo = I18NFactory.getI18NString("versionPrefix") + " ";
        return buildInfo + getBuildNumber();
    }
	
	@ScriptCallable
	public static String getBuildDate(){
		return I18NFactory.getI18NString("build_date");
	}

	@ScriptCallable
    public static Long getBuildNumber(){
		return Long.parseLong(I18NFactory.getI18NString("build_version"));
	}

	@ScriptCallable
    public static Version parseVersionString(String versionStr, String keyword) {
        // keyword and the version id are inserted as raw regex text. For example, keyword "v" with
        // id "android" on "v android = 42 [app.apk]" gives 42 and "app.apk". With no match the
        // build number is Long.MIN_VALUE and the file is null.
        Pattern p = Pattern.compile(".*"+ keyword +"\\s*"+IMPL.getVersionId()+"\\s*=\\s*([0-9]+)\\s*(\\[(.*)\\])*");
        Matcher m = p.matcher(versionStr);
        Long buildNumber = null;
        String apkFile = null;
        if(m.find()) {
            buildNumber = Long.parseLong(m.group(1));
            if(m.groupCount() >= 3) apkFile = m.group(3);
        } else {
            buildNumber = Long.MIN_VALUE;
        }
        return new Version(buildNumber, apkFile);
    }

	@ScriptCallable
	public static void installAPK(String path) {
		IMPL._installAPK(path);
	}

	public abstract void _installAPK(String thePath);

	public abstract String getVersionId();
}
