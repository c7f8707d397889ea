/*
 * Receives callbacks from the BLE command controller on behalf of AcDeviceControl. Errors are
 * logged with their code and message through the control's shared logger.
 */
package com.dornenex.pos;

import com.elvotro.protol.android.CommunicationListener;

final class AcCommunicationListener implements CommunicationListener {
	final AcDeviceControl control;

	AcCommunicationListener(AcDeviceControl control) {
		this.control = control;
	}

	@Override
	public final void onError(int errorCode, final String message) {
		control.logger.debug("易宝onError，code： " + errorCode + " ,msg" + message);
	}

	/**
	 * This callback and the waiting, PIN, timeout and record callbacks below have empty bodies, so
	 * no device progress reaches callers of AcDeviceControl.
	 */
	@Override
	public final void onICWaitingOper() {
	}

	@Override
	public final void onQueryIcRecord(int code, String message) {
	}

	@Override
	public final void onShowMessage(String message) {
	}

	@Override
	public final void onTimeout() {
	}

	@Override
	public final void onUploadOfflineTradeRecord(int code, String message) {
	}

	@Override
	public final void onWaitingOper() {
	}

	@Override
	public final void onWaitingPin() {
	}

	@Override
	public final void onWaitingcard() {
	}
}
