/*
 * One entry of Info's list: subject id and name, empty by default.
 */
package com.melrerex.xiaoshengchu.model;

import java.io.Serializable;

public class Subject implements Serializable {
	public String subjectid = "";
	public String subjectname = "";
}
