package com.gartetia.taxi.core.entity;

// A driver as the server answers it
public class CEPartner {
	public long mID = 0;
	public String mMobile;
	public String mPassword;
	public String mToken;
	public String mAvatar; // 头像url
	public String mCard; // 名片url
	public String mCertificate; // 准驾证号
	public String mCompany;
	public String mName;
	public String mPlateno; // 车牌号
	public long mFlowerNumber = 0;
	public long mOrderNumber = 0;
}
