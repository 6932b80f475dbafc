/*
 * Gathers app-wide constants and a few static helpers: the server address, screen metrics,
 * per-project storage paths, and the subject list for each exam level. PROJECT_TARGET selects the
 * level and feeds PROJECT_NAME, the four storage paths and the preference name, so changing that
 * one line changes them all. The URL helpers turn a web URL or a missing local path into a path
 * under the picture directory that MSApp reports.
 */
package com.melrerex.xiaoshengchu.define;

import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.model.Filter;
import com.melrerex.xiaoshengchu.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

public class Define {

	// change SERVER_URL SERVER_URL_PREFIX PROJECT_TARGET  
	//xiaoshengchu zhongkao gaokao
	public static final String SERVER_URL = "http://apps.example/";
	public static final String SERVER_URL_PREFIX = SERVER_URL;
	public static final String MINGSHIJIAOYU_PAGE_CALLBACK = "mingshijiaoyu-callback://";
	public static final String CLIENT_TYPE = "android";
	public static final int UNDEFINE = -1;
	public static final String UNDEFINE_STRING = "undefine_file";
	public static final boolean DEBUG = false;
	public static final boolean DEBUG_LOG = true;
	public static final int MAXNUM = 10;
	public static final String LOG_TAG = "xiaoshengchu";

	/**
	 * These metrics are read from MSApp.getInstance() when the class is first loaded, so that
	 * instance must be ready before any Define member is touched; they are never read again.
	 */
	public static final float DENSITY = MSApp.getInstance().getResources()
			.getDisplayMetrics().density;

	public static final float SCALESITY = MSApp.getInstance().getResources()
			.getDisplayMetrics().scaledDensity;

	public static final int widthPx = MSApp.getInstance().getResources()
			.getDisplayMetrics().widthPixels;

	public static final int heightPx = MSApp.getInstance().getResources()
			.getDisplayMetrics().heightPixels;
	public final static String[] INTERNAL_STORAGE_PATHS = {"/mnt/", "/emmc/" };
	
	public static String XIAOSHENGCHU = "xiaoshengchu";
	public static String ZHONGKAO = "zhongkao";
	public static String GAOKAO = "gaokao";
	
	public static String TYPE_HOMEWORK = "homework";
	public static String TYPE_VOLUNTARY = "voluntary";

	/**
	 * GAOKAO must stay declared above this line, since static initializers run in textual order.
	 */
	public static final String PROJECT_TARGET = GAOKAO;
	public static final String PROJECT_NAME = PROJECT_TARGET;
	/**
	 * PROJECT_NAME equals PROJECT_TARGET, so the segment repeats: for gaokao this is
	 * "melrerex/gaokao/gaokao/.log/".
	 */
	public static final String LOG_PATH = "melrerex/" + PROJECT_NAME + "/"
			+ PROJECT_TARGET + "/.log/";
	public static final String CACHE_PATH = "melrerex/" + PROJECT_NAME
			+ "/" + PROJECT_TARGET + "/.cache/";
	public static final String TMP_PATH = "melrerex/" + PROJECT_NAME + "/"
			+ PROJECT_TARGET + "/.tmp/";
	public static final String PIC_PATH = "melrerex/" + PROJECT_NAME + "/"
			+ PROJECT_TARGET + "/.pic/";
	public static final String PREFERENCE_NAME = PROJECT_NAME + "_preference";
	public static final int BASE_USER_REQUEST_CODE = 100;
	public static final int BASE_USER_RESULT_CODE = 200;

	/**
	 * 1024 * 4 gives 4096; unlike most values here it is not final and can change at runtime.
	 */
	public static long limitSize = 1024 * 4;

	/**
	 * Builds the list cumulatively: ids "1" to "3" for every target, "4" to "6" added for zhongkao
	 * and gaokao, and "7" to "9" only for gaokao. So zhongkao yields six entries, gaokao nine, and
	 * any other string, xiaoshengchu included, three; a null target throws NullPointerException at
	 * the first equals call.
	 */
	public static ArrayList<Filter> getSubjects(String project_target) {
		ArrayList<Filter> subjectList = new ArrayList<Filter>();
		// A fresh Filter is made before each add, because the list keeps references and reusing
		// one object would make every entry the same.
		Filter subject = new Filter();
		subject.setName("语文");
		subject.setId("1");
		subjectList.add(subject);

		subject = new Filter();
		subject.setName("数学");
		subject.setId("2");
		subjectList.add(subject);

		subject = new Filter();
		subject.setName("英语");
		subject.setId("3");
		subjectList.add(subject);

		if (project_target.equals(ZHONGKAO)
				|| project_target.equals(GAOKAO)) {
			subject = new Filter();
			subject.setName("物理");
			subject.setId("4");
			subjectList.add(subject);

			subject = new Filter();
			subject.setName("化学");
			subject.setId("5");
			subjectList.add(subject);

			subject = new Filter();
			subject.setName("政治");
			subject.setId("6");
			subjectList.add(subject);
		}

		if (project_target.equals(GAOKAO)) {
			subject = new Filter();
			subject.setName("历史");
			subject.setId("7");
			subjectList.add(subject);

			subject = new Filter();
			subject.setName("地理");
			subject.setId("8");
			subjectList.add(subject);

			subject = new Filter();
			subject.setName("生物");
			subject.setId("9");
			subjectList.add(subject);
		}

		return subjectList;
	}

	public static String fromFile(String path) {
		return "file://" + path;
	}

	public static String fromFileUrl(String url) {
		return "file://" + getFilenameForUrl(url);
	}

	/**
	 * Keeps a path that names an existing local file; an empty path, an http or https URL, or a
	 * missing file becomes the picture directory plus the name part from StringUtil.getNamePart.
	 */
	public static String getFilenameForUrl(String path) {
		if (path == null || path.equals("") || path.startsWith("http")
				|| !new File(path).exists()) {
			// A missing local file maps to its own name, as a URL does.
			String name = StringUtil.getNamePart(path);
			path = MSApp.getInstance().getPicPath() + name;
		}
		return path;
	}

	/**
	 * Unlike getFilenameForUrl, this does no file check and adds no directory, so a local path
	 * comes back unchanged even if the file is missing.
	 */
	public static String getNameForUrl(String path) {
		if (path == null || path.equals("") || path.startsWith("http")) {
			path = StringUtil.getNamePart(path);
		}
		return path;
	}
}
