package com.melrerex.xiaoshengchu.model;

/**
 * Plain holder with public fields; every field is a string, including the coordinates.
 */
public class DataAnalysis {
	public String equipment;// 用户设备型号
	public String version;// 用户设备操作系统版本
	public String lng;// 经度
	public String lat;// 纬度
}
