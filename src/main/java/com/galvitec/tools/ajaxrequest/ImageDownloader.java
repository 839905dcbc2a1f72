/*
 * Downloads an image from a URL into the downloadedimages folder under BASE_PATH on its own thread
 * and, on success, passes the saved path to a page callback. The thread name packs
 * url@asd@123@fileName@asd@123@func.
 */
package com.galvitec.tools.ajaxrequest;

import java.io.File;
import java.io.IOException;

public class ImageDownloader extends Thread{

	public void run(){
		String[] threadname = Thread.currentThread().getName().split("@asd@123@");
		String func = threadname[2];
		String url = threadname[0];
        String file_name = threadname[1];
        String path = TOTAjaxRequest.BASE_PATH+"downloadedimages";

        // File names that resolve outside that folder are refused.
        if (!isInsideFolder(path, file_name)) return;

        // download the image, report back only on success
        boolean getit =  WebImage.get(path, file_name, url);
       
        StringBuilder[] result = new StringBuilder[]{new StringBuilder(path+"/"+file_name), new StringBuilder(func)};
        
        if(getit) TOTAjaxRequest.callAjaxResponse(result);
	}

	private static boolean isInsideFolder(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
