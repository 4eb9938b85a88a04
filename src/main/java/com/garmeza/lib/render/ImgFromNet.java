/*
 * Wraps an AsyncTask download: the private AsyncTask method runs ImageDownloadTask on the url
 * field, whose background step returns loadImageFromNetwork's result to an empty onPostExecute.
 */
package com.garmeza.lib.render;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class ImgFromNet {
	boolean  bgexist;
	String url;
	String imageUrl;
	ImageRender imgrender;
	protected static final String TAG = "ImageDownloadTask";
	
	public ImgFromNet(String imageUrl, ImageRender ir, boolean bgimagewithmask) {
	}
	
	private void AsyncTask() { 
        ImageDownloadTask downloadTask = new ImageDownloadTask(); 
        downloadTask.execute(url); 
    } 

	private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> { 

        @Override
        protected Bitmap doInBackground(String... url) { 

        	return loadImageFromNetwork(url[0]);
        } 

        @Override
        public void onPostExecute(Bitmap bm) {
         } 
    } 

    /**
     * Returns null for every URL, so doInBackground always yields null.
     */
    private Bitmap loadImageFromNetwork(String image_url){ 
    	return null;
    }
}
