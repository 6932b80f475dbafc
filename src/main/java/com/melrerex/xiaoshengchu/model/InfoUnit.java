package com.melrerex.xiaoshengchu.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The exam site's unit list, as GsonRequest fills it. */
public class InfoUnit implements Serializable {
	public String ret = "";
	public List<Unit> list = new ArrayList<Unit>();
}
