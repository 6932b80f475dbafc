/*
 * One InfoChapter list entry: id and name, empty by default, and an int type.
 */
package com.melrerex.xiaoshengchu.model;

import java.io.Serializable;

public class ChapterText implements Serializable {
	public String id = "";
	public String name = "";
	public int type;
}
