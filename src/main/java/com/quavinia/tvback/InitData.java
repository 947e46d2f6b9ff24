/*
 * Refreshes the channel tables from the network at most once per calendar day, using a "time"
 * stamp kept in the app-private file bsw.cfg. The constructor compares today's yyyyMMdd stamp with
 * the stored one. If they match, or if there is no usable network, it reports "1" at once.
 * Otherwise it starts dataProcess, which downloads MainActivity.liveUrl, parses it, replaces the
 * rows of tv_back and tv_back_list, and writes today's stamp. The outcome reaches the caller
 * through DataLoad.
 */
package com.quavinia.tvback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.fenlavan.dao.TvBackDb;
import com.fenlavan.entity.Canstant;
import com.fenlavan.entity.TVEntity;
import com.fenlavan.utils.HttpDownloader;
import com.fenlavan.utils.XmlSAXParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class InitData {

	/**
	 * onLoad receives "1" when no download ran, or the fetched URL after a refresh. onError
	 * follows a refresh that failed.
	 */
	public interface DataLoad {
		void onError();
		void onLoad(String url);
	}
	
	/**
	 * May be null, so every callback site checks it first.
	 */
	DataLoad load;
	Context act;
	
	@SuppressLint("SimpleDateFormat")
	public InitData(DataLoad dataload,Context context){
		this.load=dataload;
		this.act=context;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Date curDate = new Date(System.currentTimeMillis());
		String time = formatter.format(curDate);
		// getItem returns "" when the file or key is missing, so a first run never matches and
		// falls through to the network check.
		String itemValue = getItem("bsw.cfg","time");
		if(itemValue.equals(time)){
			if(load!=null){
				load.onLoad("1");
			}
		}else if(isConnect()){
			dataProcess task = new dataProcess();
			task.execute(MainActivity.liveUrl);
		}else{
			if(load!=null){
				load.onLoad("1");
			}
		}

	}
	
	/**
	 * getActiveNetworkInfo returns null when no network is active, so both the null check and
	 * isAvailable must pass.
	 */
	private boolean isConnect(){
		ConnectivityManager connectivityManager  = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    if(activeNetInfo != null && activeNetInfo.isAvailable())
	        return true;
	    else
	        return false;
	}
	
	/**
	 * A missing file, a missing key and an IOException during load all give "".
	 */
	public String getItem(String itemfn,String itemName){
		Properties pro = new Properties();//new一个Properties对象
		FileInputStream fis;
		String itemValue = "";
		try {
			fis = act.openFileInput(itemfn);
			try {
	 			pro.load(fis);//将流加载到属性文件对象中
	 			fis.close();
	  			itemValue = (pro.get(itemName)==null)?"":pro.get(itemName).toString();
			} catch (IOException e) {

			}
		} catch (FileNotFoundException e) {
			itemValue = "";
		}
 		
 		return itemValue;
	}
	
	@SuppressWarnings("deprecation")
	public void setItem(Properties pro){
 		FileOutputStream fos=null;
 		try {
			fos= act.openFileOutput("bsw.cfg",Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
 		try {
			pro.store(fos, "");//写入数据到设置好的properties文件
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * doInBackground returns the URL on success and "" on any failure. onPostExecute runs on the
	 * main thread and turns that into a callback.
	 */
	public class dataProcess extends AsyncTask<String, Integer, String> {   
	      
	    @Override  
	    protected String doInBackground(String... urls) {  
	    	  
	    	try {
	    		HttpDownloader downLoader = new HttpDownloader();  
		        InputStream in = downLoader.getInputStreamFromURL(urls[0]);  
		        
		        XmlSAXParser sax = new XmlSAXParser();  
		          
		        //解析数据流，获得返回的数据列表     
		        ArrayList<TVEntity> tvList = sax.parser(in);  
		        
		        // A reply that can't be parsed is a failure: the tables and the marker stay.
		        if(tvList==null){
		        	return "";
		        }
		        // Both tables are emptied before inserting. If an insert throws partway, the
		        // tables stay partly filled and no stamp is written, so the next launch downloads
		        // again.
		        TvBackDb db = new TvBackDb(act);
		        db.clearFeedTable("tv_back");
		        db.clearFeedTable("tv_back_list");
		        
		        //遍历列表数据，将解析出来的Feed数据插入数据库中
		        for (TVEntity tvEntity : tvList){  
		        	// Entities for which Canstant.filterCls returns true are left out of the
		        	// database.
		        	if(!Canstant.filterCls(tvEntity.getLabel()))
		        		db.insert(tvEntity);
		        }
		        
		      //获取当前时间
			    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
			    String time = formatter.format(curDate);
			    //处理进度配置文件
	 	 		Properties pro = new Properties();
	 	 		pro.put("time", time);
	 	 		
	 	 		// The stamp is written only after every insert has succeeded.
	 	 		setItem(pro);
	    		
	    		return urls[0];
			} catch (Exception e) {
				Log.e("InitData", "insert data error");
			}
	    	return "";
	    }  
	    
	    @Override  
	    protected void onPostExecute(String result) {  
	    	// Never null, because every path of doInBackground returns a string.
	    	if(result.equals("")){
	    		if(load!=null){
					load.onError();
				}
	    	}else if(load!=null){
				load.onLoad(result);
			}

	    }  
	} 
	
}
