package com.galvitec.tools.ajaxrequest;

import android.util.Log;

import com.galvitec.logbit.MainActivity;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class WebImage {
	
	public static String get2( String url ) {
		if( url == null || url.equals("") || url.endsWith("/") ) {
			Log.e("", "WebImage Invalid URL '" + url + "' (ACME)" );
			return "";
		}
		
		// Extract the File Name from the URL
		String[] aux = url.split( "/" );
		String fileName = aux[aux.length - 1];
		
		// Extract the file extension, if any
		aux = fileName.split( "\\." );
		String ext = "";
		if( aux != null && aux.length > 1 ) {
			ext = aux[ aux.length - 1 ];
		}
		if( fileName == "" ) {
			Log.e("", "WebImage Failure, to generate FileName,  url: '" + url + "' (ACME)" );
			return "";
		}
		
		File dir = MainActivity.shared().getFilesDir();
		File file = new File( dir, fileName ); 
		
		// Already downloaded
		if( file.exists() ) {
			return fileName;
		}
		
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			URL imageUrl = new URL( url );
			URLConnection ucon = imageUrl.openConnection();
			inputStream = ucon.getInputStream();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			
			fileOutputStream = new FileOutputStream( file );
			int current = 0;
			while ((current = bufferedInputStream.read()) != -1) {		
				fileOutputStream.write(current);
			}
			fileOutputStream.close();
		} catch (MalformedURLException e) {
			Log.e("", "WebImage MalformedURL " + e.getLocalizedMessage() + " (ACME)" );
			return "";
		} catch (IOException e) {
			Log.e("", "WebImage IOException " + e.getLocalizedMessage() + " (ACME)" );
			file.delete();
			return "";
		} finally {
			close( inputStream );
			close( fileOutputStream );
		}
		 
		return fileName;
	}

	public static boolean get( String dir, String fileName, String url ) {
		File file = new File( dir + "/" + fileName);
		InputStream inputStream = null;
		FileOutputStream mgfileout = null;
		try {
			// create the directory in which after 
		    // downloading, the image will be saved.
		    File mydir = new File( dir );
		    mydir.mkdirs();
		    // download the file from the web site
		    URL mgurl = new URL( url );
		    URLConnection ucon = mgurl.openConnection();
		    inputStream = ucon.getInputStream();
		    BufferedInputStream mgbufstream = new BufferedInputStream(inputStream);
		    // check whether it is gif or not
		    boolean isGif = ucon.getContentType() != null && ucon.getContentType().matches("^.*/gif$");
						
		    // open the output stream with the above created file
		    mgfileout = new FileOutputStream( file );
		    // read bytes from input stream and write to the above created output stream
		    int current = 0;
		    while ((current = mgbufstream.read()) != -1) {
		      mgfileout.write(current);
		    }
		    mgfileout.close();
		    return true;
		  } catch (IOException e) {
		      // an older copy stays unless this download began to replace it
		      if( mgfileout != null ) file.delete();
		      return false;
		  } finally {
		      close( inputStream );
		      close( mgfileout );
		  }
	}

	private static void close( Closeable stream ) {
		try {
			if( stream != null ) stream.close();
		} catch (IOException e) {
		}
	}
}
