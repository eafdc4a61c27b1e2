/*
 * Gives callers one shared entry point for sending the app's requests, one method per request
 * kind, all with the same three arguments. Each method creates a new command object of its own
 * class and hands it the caller's listener, the shared CoreData and the parameter map, unchanged.
 * The methods return void, so any result or error has to come back through the CoreMsgListener
 * passed in, not through CoreLayer. CoreLayer has no fields and keeps no state between calls. It
 * does not check call order or parameters, so any sequence a feature needs must be kept by the
 * caller or the command classes.
 */
package com.gartetia.taxi.core;

import com.gartetia.taxi.core.command.CommandCashCoupon;
import com.gartetia.taxi.core.command.CommandCheckVersion;
import com.gartetia.taxi.core.command.CommandGetCode;
import com.gartetia.taxi.core.command.CommandGetRule;
import com.gartetia.taxi.core.command.CommandGiveAdvice;
import com.gartetia.taxi.core.command.CommandGrabGift;
import com.gartetia.taxi.core.command.CommandGrabOrder;
import com.gartetia.taxi.core.command.CommandNearbyTaxi;
import com.gartetia.taxi.core.command.CommandOrderTaxi;
import com.gartetia.taxi.core.command.CommandPartnerEdit;
import com.gartetia.taxi.core.command.CommandPartnerEvaluate;
import com.gartetia.taxi.core.command.CommandPartnerGetPassword;
import com.gartetia.taxi.core.command.CommandPartnerLogin;
import com.gartetia.taxi.core.command.CommandPartnerPassword;
import com.gartetia.taxi.core.command.CommandPartnerPickup;
import com.gartetia.taxi.core.command.CommandPartnerRegister;
import com.gartetia.taxi.core.command.CommandPartnerStatus;
import com.gartetia.taxi.core.command.CommandQueryCoupon;
import com.gartetia.taxi.core.command.CommandQueryOrder;
import com.gartetia.taxi.core.command.CommandRecommendPartner;
import com.gartetia.taxi.core.command.CommandRecommendUser;
import com.gartetia.taxi.core.command.CommandUpdateOrder;
import com.gartetia.taxi.core.command.CommandUserEvaluate;
import com.gartetia.taxi.core.command.CommandUserLogin;

import java.util.HashMap;

public class CoreLayer {
	/**
	 * Built eagerly when the class is first loaded, so the JVM's class-initialisation rules ensure
	 * exactly one instance exists even if threads race on the first getInstance call.
	 */
	private final static CoreLayer instance = new CoreLayer();

	/**
	 * Always returns the same object; since CoreLayer holds no fields, sharing it across screens
	 * or threads carries no per-caller state.
	 */
	public static CoreLayer getInstance() {
		return instance;
	}

	// 通用命令-检查版本
	public void doCheckVersion(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		// A fresh command per call means two overlapping requests never share a command object on
		// this side; every method below follows the same pattern.
		CommandCheckVersion cmd = new CommandCheckVersion();
		// coreData is passed by reference, so the command sees the caller's current field values
		// at the moment of the call.
		cmd.excute(delegate, coreData, parms);
	}

	// 通用命令-意见反馈
	public void doGiveAdvice(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandGiveAdvice cmd = new CommandGiveAdvice();
		cmd.excute(delegate, coreData, parms);
	}

	// 通用命令-司机推荐
	public void doRecommendPartner(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandRecommendPartner cmd = new CommandRecommendPartner();
		cmd.excute(delegate, coreData, parms);
	}

	// 通用命令-乘客推荐
	public void doRecommendUser(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandRecommendUser cmd = new CommandRecommendUser();
		cmd.excute(delegate, coreData, parms);
	}

	// 通用命令-获取规则
	public void doGetRule(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandGetRule cmd = new CommandGetRule();
		cmd.excute(delegate, coreData, parms);
	}

	// 通用命令-查询代金券
	public void doQueryCoupon(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandQueryCoupon cmd = new CommandQueryCoupon();
		cmd.excute(delegate, coreData, parms);
	}

	// 通用命令-兑换代金券
	public void doCashCoupon(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandCashCoupon cmd = new CommandCashCoupon();
		cmd.excute(delegate, coreData, parms);
	}
	
	// 乘客命令-获取验证码
	public void doGetCode(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		// Calling this is not required before doUserLogin as far as CoreLayer is concerned; the
		// two are independent calls here.
		CommandGetCode cmd = new CommandGetCode();
		cmd.excute(delegate, coreData, parms);
	}

	// 乘客命令-登录认证
	public void doUserLogin(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandUserLogin cmd = new CommandUserLogin();
		cmd.excute(delegate, coreData, parms);
	}

	// 乘客命令-查询附近车辆信息
	public void getNearbyTaxi(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandNearbyTaxi cmd = new CommandNearbyTaxi();
		cmd.excute(delegate, coreData, parms);
	}

	// 乘客命令-叫车
	public void doOrderTaxi(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandOrderTaxi cmd = new CommandOrderTaxi();
		cmd.excute(delegate, coreData, parms);
	}

	// 乘客命令-获取订单
	public void doQueryOrder(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandQueryOrder cmd = new CommandQueryOrder();
		cmd.excute(delegate, coreData, parms);
	}

	// 乘客命令-取消订单或者更改订单状态
	public void doUpdateOrder(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandUpdateOrder cmd = new CommandUpdateOrder();
		cmd.excute(delegate, coreData, parms);
	}
	
	// 乘客命令-对司机评价
	public void doUserEvaluate(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandUserEvaluate cmd = new CommandUserEvaluate();
		cmd.excute(delegate, coreData, parms);
	}

	// 司机命令-登录告知服务器, 取验证码
	public void doPartnerLogin(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		// This and doPartnerRegister are separate calls; CoreLayer does not carry anything from
		// one to the other, so the caller must supply whatever the second needs in its parms map.
		CommandPartnerLogin cmd = new CommandPartnerLogin();
		cmd.excute(delegate, coreData, parms);
	}

	// 司机命令-验证码认证, 注册服务器
	public void doPartnerRegister(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandPartnerRegister cmd = new CommandPartnerRegister();
		cmd.excute(delegate, coreData, parms);
	}

	// 司机命令-编辑个人资料
	public void doPartnerEdit(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandPartnerEdit cmd = new CommandPartnerEdit();
		cmd.excute(delegate, coreData, parms);
	}

	// 司机命令-编辑个人信息
	public void doPartnerStatus(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandPartnerStatus cmd = new CommandPartnerStatus();
		cmd.excute(delegate, coreData, parms);
	}

	// 司机命令-抢单
	public void doGrabOrder(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandGrabOrder cmd = new CommandGrabOrder();
		cmd.excute(delegate, coreData, parms);
	}

	// 司机命令-接乘客
	public void doPartnerPickup(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandPartnerPickup cmd = new CommandPartnerPickup();
		cmd.excute(delegate, coreData, parms);
	}

	// 司机命令-评价乘客
	public void doPartnerEvaluate(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandPartnerEvaluate cmd = new CommandPartnerEvaluate();
		cmd.excute(delegate, coreData, parms);
	}

	// 司机命令-验证码认证, 修改密码
	public void doPartnerPassword(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CommandPartnerPassword cmd = new CommandPartnerPassword();
		cmd.excute(delegate, coreData, parms);
	}

	// 司机命令-用户名和验证码认证, 取回密码
	public void doPartnerGetPassword(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		// Like every method here it forwards parms untouched; an empty or null map reaches the
		// command as given.
		CommandPartnerGetPassword cmd = new CommandPartnerGetPassword();
		cmd.excute(delegate, coreData, parms);
	}

	// 即抢红包
	public void doGrabGift(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		// Uses the same delegate, coreData and parms shape as the other requests, even though its
		// event constant in CoreMsg sits outside the three command blocks.
		CommandGrabGift cmd = new CommandGrabGift();
		cmd.excute(delegate, coreData, parms);
	}

}
