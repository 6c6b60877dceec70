/*
 * True when the current process's name equals the package name, as the main process's name does.
 */
package com.elbedor.android.lib;

import android.app.Application;

public final class ElbedorRuntimeHelper {

	private ElbedorRuntimeHelper() {
	}

	public static boolean isMainProcess() {
		return CityMaps2GoApplication.get().getPackageName().equals(Application.getProcessName());
	}
}
