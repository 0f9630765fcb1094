package com.draritix.jpractice;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.draritix.jlptpractice.R;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class Tools {

	private static final int MAX_ASSUMED_APP_SET = 100;

	private static Tools tools = null;

	private HashMap<String, String> setNameMap;
	
	/**
	 * Builds the set-name table once, using the first non-null context. Until that happens every
	 * call returns null, and ids that are not in the table also return null. For example, "set03"
	 * gives "III" and "set00" gives the localized demo name.
	 */
	public static String getSetName(Context context, String setId) {
		if (tools == null && context != null) {
			tools = new Tools();
			tools.setNameMap = new HashMap<String, String>();
			tools.setNameMap.put("set00", context.getString(R.string.jpractice_set_name_demo));
			tools.setNameMap.put("set01", "I");
			tools.setNameMap.put("set02", "II");
			tools.setNameMap.put("set03", "III");
			tools.setNameMap.put("set04", "IV");
			tools.setNameMap.put("set05", "V");
			tools.setNameMap.put("set06", "VI");
			tools.setNameMap.put("set07", "VII");
			tools.setNameMap.put("set08", "VIII");
			tools.setNameMap.put("set09", "IX");
			tools.setNameMap.put("set10", "X");
		}
		return (tools == null) ? null : tools.setNameMap.get(setId);
	}

	/**
	 * Returns the part after the last slash, so "/a/b/file.zip" gives "file.zip". A path with no
	 * slash comes back unchanged.
	 */
	private static String getFile(String path) {
		int lidx = path.lastIndexOf("/");
		return (lidx >= 0) ? path.substring(lidx + 1) : path;
	}

	public static ProgressDialog dlgProgress;
	/**
	 * A negative max shows an indeterminate spinner. A max of zero or more shows a bar that starts
	 * at 0. Any dialog already showing is dismissed first, so only one is tracked at a time.
	 */
	public static void showProgress(Context context, int max) {
		dismissProgress();
		ProgressDialog dlg = new ProgressDialog(context);
		if (max < 0) {
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		} else {
			dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlg.setMax(max);
			dlg.setProgress(0);
		}
		dlgProgress = dlg;
		dlg.show();
	}

	public static void dismissProgress() {
		// The reference is cleared only when the dialog was showing. A dialog that was created but
		// never shown stays referenced.
		if (dlgProgress != null && dlgProgress.isShowing()) {
			dlgProgress.dismiss();
			dlgProgress = null;
		}
	}

	private static int BYTE_ARR_INIT_CAPACITY = 1000;
	private static volatile boolean isDownloading = false;

	/**
	 * Reads the whole response into memory one byte at a time and writes the file only after the
	 * stream ends, so a stopped transfer leaves no partial file. The progress bar is updated only
	 * when the server reports a positive content length. Otherwise the dialog's max is -1 and it
	 * shows a spinner.
	 */
	public static boolean downloadToSd(Context context, final URI uri, String folder) {
		isDownloading = true;
		String fname = getFile(uri.getPath());
		String full = Environment.getExternalStorageDirectory() + "/" + folder + "/" + fname;
		try {
			URLConnection ucon = uri.toURL().openConnection();
			int fsize = ucon.getContentLength();
			boolean doUpdate = (fsize > 0);
			showProgress(context, fsize);
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(BYTE_ARR_INIT_CAPACITY);
			int current = 0;
			int size = 0;
			while (true) {
				current = bis.read();
				if (current == -1) {
					break;
				}
				size++;
				baf.append((byte) current);
				if (doUpdate) {
					dlgProgress.setProgress(size);
				}
				// cancelDownload clears this flag from elsewhere, and the loop checks it after
				// every byte. A cancelled download still returns true, and nothing is written.
				if (!isDownloading) {
					/* interrupt */
					Log.i("jpractice", "Interrupting download...");
					bis.close();
					dismissProgress();
					isDownloading = false;
					return true;
				}
			}
			FileOutputStream fos = new FileOutputStream(full);
			fos.write(baf.toByteArray());
			fos.close();
			bis.close();
			dismissProgress();
			isDownloading = false;
			return true;
		} catch (Exception e) {
			Log.e("jpractice", "Download of " + uri + " failed", e);
		} catch (Throwable e) {
			dismissProgress();
			isDownloading = false;
			throw e;
		}
		dismissProgress();
		isDownloading = false;
		return false;
	}

	/**
	 * This only lowers the flag. The running loop notices it on its next byte.
	 */
	public static void cancelDownload() {
		isDownloading = false;
	}

	/**
	 *  Searches for all packages which start with the given prefix among the activities
	 *  found for the given intent action.
	 * @param context Activity context to access PackageManager
	 * @param prefix Package name prefix
	 * @return A List of String objects, each one of them representing the suffix of a package.
	 */
	public static List<String> getPackagesStartingWith(Context context, String prefix,
													   String intentAction, String intentCategory,
													   String configResource) {
		PackageManager pm = context.getPackageManager();
		List<ActivityInfo> infos = queryPackages(pm, intentAction, intentCategory, configResource);
		ArrayList<String> pkgs = new ArrayList<String>();
		for (ActivityInfo info: infos) {
			String pkg = info.packageName;
			if (pkg.startsWith(prefix)) {
				pkgs.add(pkg.substring(prefix.length()));
			}
		}
		return pkgs;
	}

	/**
	 *  Determines if a package exists for the given uid.
	 */
	public static boolean packageExists(int uid, Context context) {
		String name = context.getPackageManager().getNameForUid(uid);
		return (name != null);
	}

	/**
	 *  Determines if the package of the given uid starts with the given prefix.
	 */
	public static boolean packageStarts(int uid, String pkgStart, Context context) {
		String name = context.getPackageManager().getNameForUid(uid);
		// A null or empty name counts as no match rather than throwing.
		return (name == null || name.length() == 0) ? false : name.startsWith(pkgStart);
	}

	public static boolean isPackageInstalled(String pkg, Context context) {
		boolean installed = false;
		try {
			context.getPackageManager().getApplicationInfo(pkg, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static boolean hasDataSet(Context context, String app, String prefix, int nr) {
		// Numbers below 10 get a leading zero. App "a", prefix "set" and nr 3 give "a.set03",
		// while nr 12 gives "a.set12".
		String pkg = new StringBuilder(String.valueOf(app)).append(".").append(prefix).append((nr < 10) ? "0" + nr : nr).toString();
		return isPackageInstalled(pkg, context);
	}

	/**
	 * Checks the numbers 0 through 99 in order and stops at the first installed package. When
	 * nothing is installed, it makes 100 package-manager lookups.
	 */
	public static boolean hasAppData(Context context, String app, String prefix) {
		String pkg;
		for (int i = 0; i < MAX_ASSUMED_APP_SET; i++) {
			pkg = new StringBuilder(String.valueOf(app)).append(".").append(prefix).append((i < 10) ? "0" + i : i).toString();
			if (isPackageInstalled(pkg, context)) {
				return true;
			}
		}
		return false;
	}


	/**
	 *  Returns the first activity of the package belonging to the given uid.
	 * @param pm The package manager
	 * @param uid The uid
	 * @return The activity info, or null if the package could not be found
	 */
	public static ActivityInfo getActivityInfo(PackageManager pm, int uid) {
		String pName = pm.getNameForUid(uid);
		ActivityInfo info = null;
		try {
			PackageInfo pInfo = pm.getPackageInfo(pName,
					PackageManager.GET_META_DATA | PackageManager.GET_INTENT_FILTERS | PackageManager.GET_ACTIVITIES);
			// Takes the first entry of the package's activities.
			info = pInfo.activities[0];
		} catch (PackageManager.NameNotFoundException e) {
			Tools.logStackTrace(e, "jpractice");
		}
		return info;
	}

	/**
	 *  Searches for all activities which support the given intent action.
	 * @param pm PackageManager
	 * @param queryIntentAction An intent action, like
	 *                          com.draritix.jpractice.StudyRoomActivity.
	 *                          A Intent with this action needs to be
	 *                          filtered in the appropriate activity.
	 * @return A List of ActivityInfo objects, each one of them having a non-zero
	 *         configResource meta-data entry and loadable resources.
	 */
	public static List<ActivityInfo> queryPackages(PackageManager pm, String queryIntentAction,
												   String queryIntentCategory, String configResource) {
		Intent intentQuery = new Intent(queryIntentAction);
		if (queryIntentCategory != null) {
			intentQuery.addCategory(queryIntentCategory);
		}
		ArrayList<ActivityInfo> actInfos = new ArrayList<ActivityInfo>();

		List<ResolveInfo> infos = pm.queryIntentActivities(intentQuery,
				PackageManager.GET_META_DATA);
		for (ResolveInfo info: infos) {
			String pkgName = info.activityInfo.packageName;
			String name = info.activityInfo.name;
			Bundle metaData = info.activityInfo.metaData;
			if (metaData == null) {
				continue; // no meta-data declared
			}
			// A missing key reads as 0, so activities without this meta-data entry are skipped
			// along with those whose value is 0.
			int configId = metaData.getInt(configResource);
			if (configId != 0) {
				try
				{
					ComponentName cn = new ComponentName(pkgName, name);
					// The call is made only to prove the activity's resources can be loaded.
					// Activities whose resources fail to load are left out of the result.
					pm.getResourcesForActivity(cn);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Tools.logStackTrace(e, "jpractice");
					continue; // couldn't load resources
				}
				actInfos.add(info.activityInfo);
			}
		}
		return actInfos;
	}

	public static void logStackTrace(Throwable t, String tag) {
		// The message goes to Log.e as it is, including when the throwable's message is null.
		Log.e(tag, t.getMessage());
		for (StackTraceElement elem: t.getStackTrace()) {
			Log.e(tag, "at " + elem.getClassName() + "." + elem.getMethodName()
					+ " (" + elem.getLineNumber() + "): " + elem.getFileName());
		}
	}

}
