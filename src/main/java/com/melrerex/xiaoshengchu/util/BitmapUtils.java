package com.melrerex.xiaoshengchu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/** The image at path, or null when there is none. */
	public static Bitmap loadBitmap(Context context, String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** The image at path, sampled down until neither side exceeds maxSize; null when none. */
	public static Bitmap loadBitmap(Context context, String path, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / sample > maxSize || options.outHeight / sample > maxSize) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Writes the bitmap as a PNG; a null bitmap writes nothing. */
	public static void saveBitmap(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Saves a picked or taken photo; the same PNG file as saveBitmap. */
	public static void saveMyBitmap(String path, Bitmap bitmap) {
		saveBitmap(path, bitmap);
	}

	/** The bitmap scaled to the given width, keeping its proportions. */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
		if (bitmap == null || bitmap.getWidth() == 0 || width <= 0) {
			return bitmap;
		}
		int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** What the view shows now, at its laid-out size (at least 1 x 1). */
	public static Bitmap shotScreen(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
				Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
