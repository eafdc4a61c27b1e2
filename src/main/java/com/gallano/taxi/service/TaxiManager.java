package com.gallano.taxi.service;

import com.gartetia.taxi.core.CoreLayer;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;

import java.util.HashMap;

/**
 * Reports the driver's status for BroadcastListenerService. The request runs on the service's
 * task queue and its answer (event 304) comes back to the service's onCoreMsg.
 */
public class TaxiManager {
	private BroadcastListenerService broadcastService;

	public TaxiManager(BroadcastListenerService broadcastService) {
		this.broadcastService = broadcastService;
	}

	// 上传司机状态
	public void reportPartnerStatus() {
		final MainApp mainApp = broadcastService.getmMainApp();
		// The parameters are taken now, so the report carries the status of this moment.
		final HashMap<String, String> params = AppUtils.getDoPartnerStatusParams(mainApp.getAppData());
		broadcastService.getTaskSubmitter().submit(new Runnable() {
			@Override
			public void run() {
				CoreLayer.getInstance().doPartnerStatus(broadcastService, mainApp.mCoreData, params);
			}
		});
	}
}
