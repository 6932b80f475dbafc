package com.melrerex.xiaoshengchu.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The exam site's unit's items, as GsonRequest fills it. */
public class InfoChapter implements Serializable {
	public String ret = "";
	public List<ChapterText> list = new ArrayList<ChapterText>();
}
