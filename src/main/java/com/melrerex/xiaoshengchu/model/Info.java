package com.melrerex.xiaoshengchu.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The exam site's subject list, as GsonRequest fills it. */
public class Info implements Serializable {
	public String ret = "";
	public List<Subject> list = new ArrayList<Subject>();
}
