package com.melrerex.xiaoshengchu.error;

public class MyError {

	private ErrorCode errorCode;
	private String message;

	public MyError(ErrorCode errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
