package com.galvitec.tools.ajaxrequest;

import android.os.Environment;

public class FileManagement {

	// path of the external storage, where the downloads are kept
	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean hasSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
