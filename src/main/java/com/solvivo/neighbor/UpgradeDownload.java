/*
 * Downloads an APK from the URL carried in an Upgrade intent extra and shows the percentage in a
 * horizontal progress dialog. The download runs in this activity's own run() on a background
 * thread. That thread reports only through messages to the handler, which on the main thread
 * updates progress, deletes a partial file, starts UpgradeInstall, or shows an error toast and
 * finishes. The isStop flag, set in onDestroy, is the only state the UI side uses to stop the
 * worker.
 */
package com.solvivo.neighbor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.FileUtils;
import com.solvivo.util.common.HttpClientUtils;
import com.solvivo.util.entity.Upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * apk 下载
 */
public class UpgradeDownload extends Activity implements Runnable{
	private String url;
	private String newversion;
	private String  isupdate;
	/**
	 * Both are byte counts; the first comes from Content-Length, the second is the running total
	 * written, and together they give the percentage.
	 */
	private int filesize=0;
	private int downloadfilesize=0;
	/**
	 * Written on the main thread in onDestroy and read by the worker before each chunk is written.
	 */
	boolean isStop = false;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		Upgrade upgrade = (Upgrade)this.getIntent().getSerializableExtra(NeighborConstants.UPGRADE); 
		this.url = upgrade.url;
		this.newversion = upgrade.newversion;
		this.isupdate = upgrade.isupdate;
		
		progressDialog = new ProgressDialog(UpgradeDownload.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("软件升级");
		progressDialog.setMessage("软件正在下载，请稍候");
		progressDialog.setIndeterminate(false);
		// When isupdate is "1" the dialog cannot be cancelled, so the user must wait for the
		// download; otherwise cancelling finishes the activity, whose onDestroy then stops the
		// worker.
		if("1".equals(upgrade.isupdate)){
			progressDialog.setCancelable(false);
		}else{
			progressDialog.setCancelable(true);
		}
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progressDialog.dismiss();
				UpgradeDownload.this.finish();
			}
		});//END SETONCANCELLISTENER
		// The maximum is 100 because run() reports progress as a percentage, not as bytes.
		progressDialog.setMax(100);
		progressDialog.show();
		// The thread is started only after the dialog is shown, so the first progress message
		// always has a visible dialog to update.
		new Thread(this).start();
	}//END ONCREATE
	@Override
	protected void onPause() {
		super.onPause();
		progressDialog.dismiss();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onResume() {
		// Re-shows the dialog that onPause dismissed, so it follows the activity's visibility.
		progressDialog.show();
		super.onResume();
	}
	public void onDestroy(){
		super.onDestroy();
		isStop = true;
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	Handler handler = new Handler()
	{
	    public void handleMessage(Message msg)
	    {
	    	switch (msg.what)
	    	{
	    	case FileUtils.DOWNLOADING:
	    		// The value under "len" is a percentage from 0 to 100.
	    		progressDialog.setProgress(msg.getData().getInt("len"));
	    		break;
	    	case FileUtils.DOWNLOADINTERRUPT://此段代码是处理用户手动取消下载时，删除已下载的文件
	    		// openFileOutput writes under getFilesDir(), so this is the same file run() was
	    		// writing.
	    		File file = new File(getFilesDir()+"/"+getString(R.string.apk_name));
	    		if (file.exists()) {
	    			file.delete();
	    		}
	    		break;
	    	case FileUtils.DOWNLOADOVER:
	    		Intent intent = new Intent(UpgradeDownload.this, UpgradeInstall.class);
	    		intent.putExtra("newversion", newversion);
	    		intent.putExtra("isupdate", isupdate);
	    		startActivity(intent);
	    		finish();
	    		break;
	    	case FileUtils.DOWNLOADERROR:
	    		Toast.makeText(getApplicationContext(), "抱歉，下载失败， 请稍后再试", Toast.LENGTH_SHORT).show();
	    		finish();
	    	}
	    }
	};
	
	
	@Override
	public void run() {
		// With a null URL the thread ends without posting any message.
		if(url != null){
			try {
				DefaultHttpClient client = HttpClientUtils.getHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response = client.execute(get);
				InputStream inputStream = null;
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					// Content-Length is -1 when unknown; the filesize > 0 guard below then keeps
					// the reported progress at 0.
					filesize = (int)response.getEntity().getContentLength();
					inputStream = response.getEntity().getContent();
				}else{
					// A status other than 200 is turned into an exception, so the catch block
					// reports it as DOWNLOADERROR.
					throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
				}
				if(inputStream!=null){
					FileOutputStream fileout = openFileOutput(getString(R.string.apk_name), Context.MODE_WORLD_READABLE);
					byte[] buffer = new byte[1024];
					int len;
					while ((len = inputStream.read(buffer)) != -1){
						// On a stop request the chunk that was just read is discarded.
						if(!isStop){
							fileout.write(buffer, 0, len);
							downloadfilesize+=len;
			    			Message message = new Message();
			    			message.what = FileUtils.DOWNLOADING;
			    			Bundle bundle = new Bundle();
			    			// Example: 256000 of 512000 bytes written gives 256000*100/512000 =
			    			// 50.
			    			bundle.putInt("len", filesize > 0 ? downloadfilesize*100/filesize : 0);
			    			message.setData(bundle);
			    			handler.sendMessage(message);
			    			continue;
			    		}
			    		// Returns without posting DOWNLOADOVER, so the handler deletes the partial
			    		// file instead of installing it.
			    		fileout.close();
			    		Message message = new Message();
			    		message.what = FileUtils.DOWNLOADINTERRUPT;
			    		handler.sendMessage(message);
			    		return;
					}
					fileout.close();
				}
				Message message = new Message();
		    	message.what = FileUtils.DOWNLOADOVER;
		    	handler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = FileUtils.DOWNLOADERROR;
				handler.sendMessage(message);
			}
		}
	}
}
