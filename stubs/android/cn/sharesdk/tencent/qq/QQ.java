/* Stand-in for ShareSDK's QQ platform (stubs/android): only its name. */
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
