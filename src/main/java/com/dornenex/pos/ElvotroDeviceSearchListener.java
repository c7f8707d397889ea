/*
 * Adapts the Bluetooth library's search callbacks to this package's listeners stored on
 * AcDeviceControl, converting each discovered device to DeviceInfo by name and identifier. A
 * disconnect is reported as closeSucc. Each callback does nothing while the matching listener is
 * unset.
 */
package com.dornenex.pos;

import com.elvotro.android.bluetooth.DeviceSearchListener;

final class ElvotroDeviceSearchListener implements DeviceSearchListener {
	final AcDeviceControl control;

	ElvotroDeviceSearchListener(final AcDeviceControl control) {
		this.control = control;
	}

	@Override
	public final void disConnected() {
		if (control.mCloseDeviceListener != null) {
			control.mCloseDeviceListener.closeSucc();
		}

	}

	@Override
	public final void discoverComplete() {
		if (control.mDeviceSearchListener != null) {
			control.mDeviceSearchListener.discoverComplete();
		}

	}

	@Override
	public final void discoverOneDevice(com.elvotro.android.bluetooth.DeviceInfo d) {
		if (control.mDeviceSearchListener != null) {
			control.mDeviceSearchListener.discoverOneDevice(new DeviceInfo(d.getName(), d.getIdentifier()));
		}
	}
}
