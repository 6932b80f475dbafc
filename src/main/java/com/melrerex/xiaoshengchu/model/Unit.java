/*
 * One entry of InfoUnit's list: unitid, unitname and is_exam, each empty by default.
 */
package com.melrerex.xiaoshengchu.model;

import java.io.Serializable;

public class Unit implements Serializable {
	public String unitid = "";
	public String unitname = "";
	public String is_exam = "";
}
