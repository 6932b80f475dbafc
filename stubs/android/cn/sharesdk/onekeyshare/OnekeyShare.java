/*
 * Stand-in for ShareSDK's one-key share dialog (stubs/android). show() opens no dialog: it keeps
 * what is to be shared as the last share, and share() or cancel() then finishes it as the chosen
 * platform would, through the callback the app set.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OnekeyShare implements PlatformActionListener {

	/** The share shown last, or null. */
	public static OnekeyShare last;
	/** "complete", "error" or "cancel" once the share has ended, else null. */
	public String result;
	public String title, titleUrl, url, text, imagePath, filePath, siteUrl, comment;
	private PlatformActionListener callback = this;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setNotification(int icon, String title) {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		last = this;
	}

	/** Finishes the share as done on that platform, with the platform's reply. */
	public void share(String platform, HashMap<String, Object> res) {
		callback.onComplete(new Platform(platform), 9, res);
	}

	public void cancel(String platform) {
		callback.onCancel(new Platform(platform), 9);
	}

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		result = "complete";
	}

	public void onError(Platform platform, int action, Throwable throwable) {
		result = "error";
	}

	public void onCancel(Platform platform, int action) {
		result = "cancel";
	}
}
