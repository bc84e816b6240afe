/*
 * Downloads a URL into a file in the app's private files directory and reports through a Handler.
 * It sends DOWNLOADING with percent progress per chunk and then DOWNLOADOVER, or DOWNLOADINTERRUPT
 * when the shared isStop flag is set, or DOWNLOADERROR on any exception. getDownProgress builds
 * the matching horizontal dialog, whose 0 to 100 scale fits the percentages sent.
 */
package com.solvivo.util.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 文件下载功能
 */
public class FileUtils {
	public static final int DOWNLOADING = 0;
	public static final int DOWNLOADINTERRUPT = 1;
	public static final int DOWNLOADOVER = 2;
	public static final int DOWNLOADERROR = 3;
	/**
	 * Static and shared by every download; the download method only reads it, so whoever sets it
	 * to true must reset it before the next download or that one stops at its first chunk.
	 */
	public static boolean isStop =false;
	
	/**
	 * Runs the whole transfer synchronously on the calling thread, creating a new HttpClient each
	 * time.
	 */
	public static void downLoadWithHandlerFromUrl(Context context,String urlStr,String fileName,Handler handler)
	{  
        HttpClient httpClient = HttpClientUtils.createDefaultHttpClient();
        HttpGet request = new HttpGet(urlStr);//设置请求  
        try
        {  
            URL url = new URL(urlStr);  
            HttpResponse response = httpClient.execute(request);  
            HttpEntity entity = response.getEntity(); 
            InputStream is =entity.getContent();  
            // 分块传输时长度为-1，照样写入，只是无法计算进度  
            int filesize = (int) entity.getContentLength();  
            // A reported length of 0 creates no file and still ends with DOWNLOADOVER.
            if(filesize != 0)
            {  
                // 以字节的方式读取是为了避免内存占用太大的问题  
                FileOutputStream os = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);  
                //downloadfilesize 已下载的字节数  
                int downloadfilesize = 0;  
                int len = 0;  
                byte[] data = new byte[1024];  
                while((len = is.read(data)) != -1)  
                {  
                    //isStop 为 true 表示停止下载  
                    if(!isStop)  
                    {  
                        os.write(data, 0, len);  
                        downloadfilesize += len;  
                        //发送消息和更新后的下载进度，此处0表示更新UI指令  
                        Message message = new Message();  
                        message.what = DOWNLOADING;  
                        Bundle bundle = new Bundle();  
                        // Progress is a percent, e.g. 512000 of 1024000 bytes gives 50; with
                        // unknown length it stays 0.
                        bundle.putInt("len", filesize > 0 ? downloadfilesize * 100 / filesize : 0);  
                        message.setData(bundle);  
                        handler.sendMessage(message);  
                    }  
                    else  
                    {
                        // Stopping closes the output and aborts the request, leaving the partly
                        // written file in place, and returns without sending DOWNLOADOVER.
                        os.close();  
                        request.abort();  
                        // 停止下载时发送下载中断消息，用于显示中断下载的UI  
                        Message message = new Message();  
                        message.what = DOWNLOADINTERRUPT;  
                        handler.sendMessage(message);  
                        return;  
                    }
                }  
                os.close();  
            }  
            is.close();  
            Message message = new Message();  
            message.what = DOWNLOADOVER;  
            handler.sendMessage(message);  
        }catch(Exception e){  
            e.printStackTrace();  
            Message message = new Message();  
            // Failures while connecting, reading or writing all arrive as this one message, after
            // the stack trace is printed.
            message.what = DOWNLOADERROR;  
            handler.sendMessage(message);  
        }  
    }
	
	public static ProgressDialog getDownProgress(Context context,String title,String message,DialogInterface.OnCancelListener listener){
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(listener);//键取消监听
		// Max 100 matches the percentage sent in the len bundle value.
		progressDialog.setMax(100);
		return progressDialog;
	}
	
}
