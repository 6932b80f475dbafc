/*
 * Starts the camera for a result: execute sends an ACTION_IMAGE_CAPTURE intent, under requestCode,
 * whose EXTRA_OUTPUT is a file Uri for filePath, and getFilePath returns that same path.
 */
package com.melrerex.xiaoshengchu.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/** Asks the camera for a photo saved at filePath; the result comes to the activity's requestCode. */
public class CameraCommand {

	/**
	 * Must be an Activity, since execute casts it to call startActivityForResult; any other
	 * Context throws ClassCastException.
	 */
	private final Context context;
	private final String filePath;
	private final int requestCode;

	public CameraCommand(Context context, String filePath, int requestCode) {
		this.context = context;
		this.filePath = filePath;
		this.requestCode = requestCode;
	}

	public void execute() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	public String getFilePath() {
		return filePath;
	}
}
