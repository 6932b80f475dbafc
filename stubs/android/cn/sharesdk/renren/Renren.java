/* Stand-in for ShareSDK's Renren platform (stubs/android): only its name. */
package cn.sharesdk.renren;

public class Renren {
	public static final String NAME = "Renren";
}
