/*
 * Downloads a profile picture into the fbphotos folder under BASE_PATH on its own thread and, on
 * success, passes the profile id to a page callback. Both inputs arrive packed in the thread name
 * as profileId@asd@123@func, which TOTAjaxRequest.FBImageDownload2 sets.
 */
package com.galvitec.tools.ajaxrequest;

import java.io.File;
import java.io.IOException;

public class FBImageDownloader extends Thread{
	
	public void run(){
		String[] threadname = Thread.currentThread().getName().split("@asd@123@");
		String func = threadname[1];
		String profile_id = threadname[0];

        String name = "fbphoto_"+profile_id+".jpg";
        String url = "http://graph.facebook.com/"+profile_id+"/picture?type=square";

        // Ids whose path segments resolve outside fbphotos are refused.
        if (!isInsideFolder(TOTAjaxRequest.BASE_PATH+"fbphotos", name)) return;

        // download the picture, report back only on success
        boolean getit =  WebImage.get(TOTAjaxRequest.BASE_PATH+"fbphotos", name, url);

        StringBuilder[] result = new StringBuilder[]{new StringBuilder(profile_id), new StringBuilder(func)};
        
        if(getit) TOTAjaxRequest.callAjaxResponse(result);
	}

	private static boolean isInsideFolder(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			// Appending the separator means a sibling folder such as fbphotos2 does not pass the
			// prefix test.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
