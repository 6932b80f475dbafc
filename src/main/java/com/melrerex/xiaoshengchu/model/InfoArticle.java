/*
 * Holds an article reply's ret, title, link and shareLink, each empty by default.
 */
package com.melrerex.xiaoshengchu.model;

import java.io.Serializable;

public class InfoArticle implements Serializable {
	public String ret = "";
	public String title = "";
	public String link = "";
	public String shareLink = "";
}
