package com.gallano.taxi.entity;

import java.io.Serializable;

/**
 * The driver's last known position, as the location listener fills it. AppData keeps it in
 * appdata.txt with ObjectOutputStream.
 */
public class DriverGeo implements Serializable {
	private static final long serialVersionUID = 1L;

	public double mLatitude = 0;// 纬度
	public double mLongitude = 0;// 经度
	public String mPosition = "";// 地址
	public String mCity = "";// 城市
}
