package com.melrerex.xiaoshengchu.photoview;

/** Names the library's listener types under the project's package. */
public class PhotoViewAttacher {

	/** Called with the tap's position, as fractions of the picture's width and height. */
	public interface OnPhotoTapListener extends uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener {
	}
}
