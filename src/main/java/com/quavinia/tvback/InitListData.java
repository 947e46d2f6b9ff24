/*
 * Fetches the program list for one channel id and date and adds its rows to the database. The
 * constructor looks up the channel's URL with TvBackDb.queryUrl. When online, it hands that URL
 * and the date to LoadUrl, whose onLoad supplies the data URL that dataProcess downloads. The task
 * parses the reply with XmlSAXListParser, inserts each entry through insertList and writes today's
 * stamp to list.cfg. Offline, it reports "1" without fetching.
 */
package com.quavinia.tvback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.fenlavan.dao.TvBackDb;
import com.fenlavan.entity.TVEntityList;
import com.fenlavan.utils.HttpDownloader;
import com.fenlavan.utils.XmlSAXListParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class InitListData {

	public interface DataLoad {
		void onError();
		void onLoad(String url);
	}
	
	DataLoad load;
	Context act;
	/**
	 * Created in the constructor and shared with the task, which also reads id and date from this
	 * instance.
	 */
	TvBackDb db;
	String id;
	String date;
	
	public InitListData(DataLoad dataload,Context context,String tvid,String date){
		this.load=dataload;
		this.act=context;
		this.db = new TvBackDb(act);
		this.id = tvid;
		this.date = date;
		String url = db.queryUrl(tvid);
		System.out.println("url:"+url);
		if(isConnect()){
			// The callback chains into the download: LoadUrl resolves the data URL, and onLoad
			// starts dataProcess with it.
			new LoadUrl(new LoadUrl.DataLoad() {
				
				@Override
				public void onLoad(String url) {
					dataProcess task = new dataProcess();  
					System.out.println("dataurl:"+url);
					task.execute(url); 
				}
				
				@Override
				public void onError() {
					// A LoadUrl failure goes straight to the caller's onError, and no task is
					// started.
					load.onError();
				}
			},act, date, url);
			
		}else{
			if(load!=null){
				load.onLoad("1");
			}
		}

	}
	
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
			fos= act.openFileOutput("list.cfg",Context.MODE_PRIVATE);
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
	 * doInBackground returns the URL on success and "" when any exception is caught. onPostExecute
	 * maps that to onLoad or onError on the main thread.
	 */
	public class dataProcess extends AsyncTask<String, Integer, String> {   
	      
	    @Override  
	    protected String doInBackground(String... urls) {  
	    	  
	    	try {
	    		HttpDownloader downLoader = new HttpDownloader();  
		        InputStream in = downLoader.getInputStreamFromURL(urls[0]);  
		        
		        XmlSAXListParser sax = new XmlSAXListParser(id,date);  
		          
		        //解析数据流，获得返回的数据列表     
		        ArrayList<TVEntityList> tvList = sax.parser(in);  
		        
		        // A null parse result inserts nothing but still writes the stamp and returns the
		        // URL, so an unparseable reply reports success here, unlike in InitData.
		        if(tvList!=null){
		        	//遍历列表数据，将解析出来的Feed数据插入数据库中
		        	for (TVEntityList tvListEntity : tvList){
		        		// No table is cleared first, so rows from earlier loads stay. Whether
		        		// repeats pile up depends on insertList.
		        		db.insertList(tvListEntity);
		        	}
		        }
		        
		      //获取当前时间
			    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
			    String time = formatter.format(curDate);
			    //处理进度配置文件
	 	 		Properties pro = new Properties();
	 	 		// Kept apart from InitData's marker in bsw.cfg, so a list load never skips the
	 	 		// channel refresh.
	 	 		pro.put("time", time);
	 	 		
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
