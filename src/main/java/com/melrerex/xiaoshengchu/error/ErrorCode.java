/*
 * Lists the server result codes with their Chinese messages, in ranges starting at 3000, 4000,
 * 5000 and 6000 after the general codes 0 to 3; getErrorCode maps a number back to its constant.
 */
package com.melrerex.xiaoshengchu.error;

public enum ErrorCode {

	OK(0, "成功"), Error(2, "失败"),

	NetWorkError(3, "网络出错"),
	/* start 3000 */
	MobileError(3001, "手机号码有误"), CaptchaError(3002, "验证码有误"), TokenExpire(3003, "未登录或token过期"), EmailExitst(
			3004, "邮箱已经存在"), MobileExitst(3005, "手机号码已经存在"), PasswordError(3006, "帐户或者密码有误"), CaptchaError2(
			3007, "短信验证码有误"), OldPasswordError(3008, "原密码错误"), DeviceIdEmpty(3009, "设备标识不能为空"), CannotFindEmail(
			3010, "找不到该邮箱地址"), AvatarEmpty(3011, "上传的头像不能为空"), DeviceIdEmpty2(3012, "设备标识不能为空"), PasswordError2(
			3014, "密码有误"), EmailError2(3015, "邮箱有误"), YesExist(3016, "帐户已存在"), NotExist(
			3017, "帐户不存在"), CaptchaOverdue(3018, "验证码过期"),
	/* end */
	/* start 4000 */
	PaperNotEXIST(4001, "试卷不存在"), EmailError(4002, "接收试卷的邮箱地址有误"), NeedGranted(
			4003, "下载超出3次,需要完善个人信息"),
	/* end */
	/* start 5000 */
	FeedbackContentEmpty(5001, "反馈内容不能为空"),
	/* end */
	/* start 6000 */
	QuestionEmpty(6001, "提问内容和图片不能同时为空"), QuestionNotEXIST(6002, "提问不存在");

	private ErrorCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	/**
	 * The setters change the single shared constant, so every holder and every later lookup by
	 * code sees the new value.
	 */
	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Ignores the constant it is called on and scans all constants; codes are unique, so the first
	 * match is the only one.
	 */
	public String getMessage(int code) {
		for (ErrorCode err : ErrorCode.values()) {
			if (err.getCode() == code) {
				return err.message;
			}
		}
		return null;
	}

	/**
	 * Returns null for a code with no constant, such as 3013, which the list skips.
	 */
	public static ErrorCode getErrorCode(int code) {
		for (ErrorCode err : ErrorCode.values()) {
			if (err.getCode() == code) {
				return err;
			}
		}
		return null;
	}
}
