/*
 * Runs HTTP requests and image downloads for the web page and returns results without putting the
 * data into a script string. A finished request is stored as a PendingResult under a random id,
 * and only that id is sent to the page through ajax_get_response_android. getPendingResponse then
 * returns func#data for the id and removes the entry. The constructor must run first: it sets the
 * static singleton and context used by the static entry points, and sets BASE_PATH to external
 * storage.
 */
package com.galvitec.tools.ajaxrequest;

import android.app.Activity;
import android.content.Context;

import com.galvitec.tools.webview.TOTWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class TOTAjaxRequest {

	private static TOTAjaxRequest mTOTAjaxRequest;
	private static Context mContext;
	
	public static String BASE_PATH = FileManagement.getSdcardPath()+"/Android/data/com.galvitec/";
	
	public class PendingResult{

		/**
		 * Joins two random numbers from 0 to 99998, e.g. 4211_90377; getPendingResponse takes the
		 * first entry with a matching id.
		 */
		public String id = ""+(new Random().nextInt(99999))+"_"+(new Random().nextInt(99999));
		public String func = "";
		public StringBuilder result;
		
		public PendingResult(String func_, StringBuilder sb){
			this.func = func_;
			this.result = sb;
		}
		
	}
	
	public ArrayList<PendingResult> mPendingResults = new ArrayList<PendingResult>();
	/**
	 * ajax2 executes the last task and appends a new one, so each task object is executed at most
	 * once.
	 */
	public ArrayList<AjaxTask> ajaxtask;
	
	
	public TOTAjaxRequest(Context context) {
		mContext = context;
		mTOTAjaxRequest = this;
		
		this.ajaxtask = new ArrayList<AjaxTask>();
		this.ajaxtask.add(new AjaxTask());

        String name = context.getClass().getPackage().getName();
        // Example: for a context class in com.galvitec.logbit, the path becomes the SD card path
        // plus /Android/data/com.galvitec.logbit/.
        BASE_PATH = FileManagement.getSdcardPath()+"/Android/data/"+name+"/";
	}
	
	public static TOTAjaxRequest shared(){
		return mTOTAjaxRequest;
	}
	
	
	public synchronized String getPendingResponse(String id){
		Iterator<PendingResult> ita = this.mPendingResults.iterator();
		String ret = "";
		
		// The loop stops right after the removal, so the iterator is never advanced after the list
		// has changed. An unknown id returns an empty string.
		while(ita.hasNext() && ret.equalsIgnoreCase("")){
			PendingResult pr = ita.next();
			if(pr.id.equalsIgnoreCase(id)){
				ret = pr.func+"#"+pr.result.toString();
				this.mPendingResults.remove(pr);
			}
		}

		return ret;
	}

	public synchronized void ajaxResponse(StringBuilder[] args){
		
		// func name
		String fun = args[1].toString();
		
		// response data
		StringBuilder data = new StringBuilder(args[0]);
				
		PendingResult pr = new PendingResult(fun, data);
		
		this.mPendingResults.add(pr);
		// Only the id goes into the script, so the response body needs no escaping.
		String js_func = "ajax_get_response_android('"+pr.id+"');";
		TOTWebView.ndk_sendJS(js_func);
	}
	
	public static void callAjaxResponse(final StringBuilder[] args){
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				// Moves to the UI thread so worker threads can deliver results; the synchronized
				// methods guard mPendingResults.
				mTOTAjaxRequest.ajaxResponse(args);
			}
        });
	}
	
	public void ajax2(String url, String func){
		
		if(!url.startsWith("http://") && !url.startsWith("https://")){
			url = "http://"+url;
		}
		
		AjaxTask mAjaxTask = this.ajaxtask.get(this.ajaxtask.size()-1);
		this.ajaxtask.add(new AjaxTask());
		
		mAjaxTask.execute(url, func);
	}
	
	public static void ajax(String url, String func){
		mTOTAjaxRequest.ajax2(url, func);
	}
    
    
    public void FBImageDownload2(String profileId){
    	// The profile id is handed to the thread only as its name.
    	Thread a = new FBImageDownloader();
    	a.setName(profileId);
    	a.start();
    }
    
    public static void FBImageDownload(String profileIdFunc){
       // Without an SD card no thread starts and nothing is reported back.
       if(!FileManagement.hasSdCard()) return;
       mTOTAjaxRequest.FBImageDownload2(profileIdFunc);
    }

    public void imageDownload2(String threadname){
        Thread a = new ImageDownloader();
        a.setName(threadname);
        a.start();
    }

    public static void imageDownload(String threadname){
        mTOTAjaxRequest.imageDownload2(threadname);
    }

    public boolean fileExists(String file){
    	File f = new File(file);
    	if(f.exists()) return true;
        return false;
    }
    
    public static int FBImageExists(String profileId) {
    	// Returns 1 or 0 and checks the same path that getFBImgPath builds, e.g.
    	// fbphotos/fbphoto_42.jpg for id 42.
    	if(mTOTAjaxRequest.fileExists(BASE_PATH+"fbphotos/fbphoto_"+profileId+".jpg"))
    		return 1;
		return 0;
    }
    
    public static String getFBImgPath(String profileId){
    	return(BASE_PATH+"fbphotos/fbphoto_"+profileId+".jpg");
    }
    
}
