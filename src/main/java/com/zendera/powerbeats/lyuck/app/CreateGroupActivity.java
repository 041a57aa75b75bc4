/*
 * Collects a new group's name, description, location and optional icon, creates a public group on
 * the chat service, then registers it with the app server. The location and icon come back through
 * onActivityResult from GroupLocationActivity and ShowDialogActivity and are kept in mPoiItem,
 * bitmap and strBitmap, which onClick, isEditGroupInfo and uploadGroupInfo read later. The create
 * button checks the input, creates the chat group on a worker thread and returns to the UI thread
 * to post the details. If the server does not answer with ret 1, deleteGroup removes the chat
 * group again. Leaving with edits in place goes through a confirmation dialog.
 */
package com.zendera.powerbeats.lyuck.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.PoiItem;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.app.ShowDialogActivity;
import com.zendera.powerbeats.lyuck.util.GetToken;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;
import com.zendera.powerbeats.util.BaseBitmapUtil;
import com.zendera.powerbeats.util.BaseHintDialog;
import com.zendera.powerbeats.util.LoadingDialog;
import com.zendera.powerbeats.util.SetPhotoUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建分组页面
 */
@SuppressLint({"SdCardPath", "HandlerLeak"})
public class CreateGroupActivity extends Activity {
	
	/**
	 * 选择本地相册标识
	 */
	public static final int PHOTO_RESULT = 0;
	/**
	 * 选择相机标识
	 */
	public static final int PHOTO_RESULT_TOW = 2;
	/**
	 * 选择裁剪相机标识
	 */
	public static final int PHOTO_RESULT_THREE = 3;
	// Request code for GroupLocationActivity, whose result carries the chosen place under
	// "POI_ITEM".
	public static final int GET_LOCATION=4;
	public static final int GET_PHOTO=8;
	// 拍照获取图像
	private Uri imageUri = Uri.parse("file:///sdcard/photo.jpg");
	
	private LoadingDialog progDialog;
	private ImageView civ_group_icon;
	private EditText et_group_name;
	private EditText et_group_desc;
	//地址
	private TextView tv_localtion;
	
	// Last picked icon; it stays set when a later pick is cancelled, so isEditGroupInfo and the
	// upload keep seeing it.
	private Bitmap bitmap;
	
	// Null until a location result arrives; the create button stops with a toast while it is null.
	private PoiItem mPoiItem;
	// Icon encoded by BaseBitmapUtil.bitmaptoString; it is sent as "pic" only when not null.
	private String strBitmap;
	private RequestParams params;
    private JSONObject jsonObject;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("", "----相机中返回"+requestCode);
		switch (requestCode) {
			case PHOTO_RESULT:
				if(resultCode == Activity.RESULT_OK){
					// A confirmed pick is read from the file at SetPhotoUtil.imagePath; otherwise
					// the bitmap that ShowDialogActivity left in its static field is used, if
					// there is one.
					bitmap = BitmapFactory.decodeFile(SetPhotoUtil.imagePath);
				}else{
					if(ShowDialogActivity.photoBitmap!=null){
						bitmap = ShowDialogActivity.photoBitmap;
					}
				}
				if (bitmap != null) {  
					civ_group_icon.setImageBitmap(bitmap);
					strBitmap = BaseBitmapUtil.bitmaptoString(bitmap);
				  	// Clearing the shared static stops a later cancelled pick from picking up this
				  	// image again.
				  	ShowDialogActivity.photoBitmap = null;
				}  
		        break;
			 /** 
	         * 拍照返回后进行裁剪 
	         */  
	        case PHOTO_RESULT_TOW:  
	        	if(resultCode == Activity.RESULT_OK){
	        		Log.e("", "----相机中返回");
	        		// Starts cropping on the image the camera wrote to imageUri.
	        		SetPhotoUtil.doCrop(this, imageUri);
	        	}
		        break;  
		    /** 
	         * 获取裁剪后的图像，显示在ImageView上 
	         */  
	        case PHOTO_RESULT_THREE:  
	        	if(resultCode== Activity.RESULT_OK){
	        		bitmap = BitmapFactory.decodeFile(SetPhotoUtil.imagePath); 
	        		civ_group_icon.setImageBitmap(bitmap);  
	        		if (bitmap != null) {  
	        			strBitmap = BaseBitmapUtil.bitmaptoString(bitmap);
	        		}  
	        	}
		        break;  
		    case GET_LOCATION:
		    	if(resultCode== Activity.RESULT_OK){
		    		// data is read only on RESULT_OK, when the location screen returned a place.
		    		mPoiItem = data.getParcelableExtra("POI_ITEM");
		    		Log.e("", mPoiItem.getTitle());
		    		tv_localtion.setText(mPoiItem.getTitle());
		    	}
		    	
		    	break;
		    default:
			    break;  
		} 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_create);
		
		/**** 设置默认的未捕获异常处理器 ****/
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				/**** 获取异常信息 ****/
				StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				ex.printStackTrace(printWriter);
				String version = "" + Build.VERSION.SDK_INT + "\n";
				String model = "" + Build.MODEL + "\n";
				String s = writer.toString();

				Log.d("----[ERROR]----", "----" + writer.toString());
				
				// 发至开发人员邮箱
				Intent data = new Intent(Intent.ACTION_SENDTO);
				data.setData(Uri.parse("mailto:bug@app.example"));
				data.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				data.putExtra(Intent.EXTRA_TEXT, "Version code is " + version + "Model is " + model + s);
				try {
					startActivity(data);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		
		
		addWidget();
	}
	
	private void addWidget() {
		civ_group_icon = (ImageView)findViewById(R.id.civ_group_icon);
		et_group_name = (EditText)findViewById(R.id.et_group_name);
		et_group_desc = (EditText)findViewById(R.id.et_group_desc);
		tv_localtion = (TextView)findViewById(R.id.tv_localtion);
	}

	public void onClick(View view){
		switch(view.getId()){
			case R.id.btn_next://创建群组
				String strGname = et_group_name.getText().toString().trim();
				String strGdesc = et_group_desc.getText().toString().trim();
				// Both fields are trimmed, so input of only spaces counts as empty.
				if(strGname==null || "".equals(strGname)
						|| strGdesc == null || "".equals(strGdesc)){
					Toast.makeText(this, R.string.create_group_info, Toast.LENGTH_SHORT).show();
					return;
				}
				if(mPoiItem==null){
					Toast.makeText(this,R.string.create_group_activity_please, Toast.LENGTH_SHORT).show();
					return;
				}
				showProgressDialog("");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Creating the group blocks on the network, so it runs off the UI
							// thread; the result is posted back because the upload and its
							// callbacks show toasts and start activities.
							final EMGroup group = EMGroupManager.getInstance().createPublicGroup(strGname, strGdesc, null, true);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									uploadGroupInfo(group.getGroupId(), group.getGroupName(), group.getDescription(), group.getOwner());
								}
							});
						} catch (EaseMobException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dissmissProgressDialog();
									Toast.makeText(CreateGroupActivity.this, R.string.create_group_fail, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
				break;
			case R.id.group_create_back:
				// Same check as the hardware back key in onKeyDown, so both ways out ask before
				// dropping edits.
				if(isEditGroupInfo()){
					showDialog();
				}else{
					finish();
				}
				break;
			case R.id.civ_group_icon://设置群组头像
				Intent photoIntent = new Intent(this, ShowDialogActivity.class);
				startActivityForResult(photoIntent, PHOTO_RESULT);
				overridePendingTransition(R.anim.avtivity_open, 0);
				break;
			case R.id.rl_localtion:
				Intent localtionIntent = new Intent(this, GroupLocationActivity.class);
				startActivityForResult(localtionIntent, GET_LOCATION);
				break;
		}
	}
	private void showDialog(){
		// The negative button only closes the dialog; the positive one closes it and finishes the
		// screen, dropping the entered data.
		final BaseHintDialog bhd =  new BaseHintDialog(this);
		bhd.setTextTop(getString(R.string.remove_member_info));
		bhd.setTextCenter(getString(R.string.exitCreateGroup));
		bhd.setNegativeButton(null, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bhd.dismiss();
			}
		});
		bhd.setPositiveButton(null, new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				bhd.dismiss();
				finish();
			}
		});
	}
	
	/**
	 * 判断是否编辑过群组信息
	 * @return
	 */
	private Boolean isEditGroupInfo(){
		String strGName = et_group_name.getText().toString().trim();
		String strGDesc = et_group_desc.getText().toString().trim();
		String strAddr = tv_localtion.getText().toString().trim();
		// Counts as untouched only when name and description are blank, the location label still
		// shows its placeholder text and no icon was picked; any single change makes it true.
		if(strGName.equals("")&&strGDesc.equals("")&&strAddr.equals(getString(R.string.group_location_didian))&&bitmap==null){
			return false;
		}else{
			return true;
		}
	}
	private void showProgressDialog(String str){
		// Builds the dialog at most once, and not while the screen is finishing, so a repeated tap
		// reuses the existing one.
		if (progDialog == null&&!this.isFinishing()){
			progDialog = new LoadingDialog(this);
		}
	}
	 
	/**销毁ProgressDialog*/
	private void dissmissProgressDialog(){
		if (progDialog != null && progDialog.isShowing()){
			progDialog.dismiss();
		}
	}
	
	
	
	/**
	 * 服务器没有收下新群时解散它: 这是网络请求, 不在界面线程里做
	 */
	private void deleteGroup(final String groupid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Errors are only printed; the caller shows its failure toast regardless.
					EMGroupManager.getInstance().exitAndDeleteGroup(groupid);
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 将创建的群组信息返回给服务器
	 */
	
	 public void uploadGroupInfo(final String groupid,String groupname,String groupdesc,String owner) {
		// Coordinates are narrowed to float, about seven significant digits: a latitude of
		// 39.90876543 keeps roughly 39.90876.
		float addr_position_latitude = (float) mPoiItem.getLatLonPoint().getLatitude();
		float addr_position_longitude = (float) mPoiItem.getLatLonPoint().getLongitude();
		String addr_name = mPoiItem.getTitle();
		SharedPreferences sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
		// Both default to empty strings when the stored user data lacks them.
		String uid = sp.getString("i_uid", "");
		String token = sp.getString("token", "");
	     HttpUtils http = new HttpUtils();
	     params = new RequestParams();
	     http.configRequestThreadPoolSize(1000);
	     params.addHeader("content-type", "application/json");
	     // The body has the form {uid, token, info: {coordinates, addr_name, groupid, groupname,
	     // groupdesc, owner, optional pic}}.
	     jsonObject=new JSONObject();
	     JSONObject info=new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("token", token);
			info.put("addr_position_latitude", addr_position_latitude);
			info.put("addr_position_longitude", addr_position_longitude);
			info.put("addr_name", addr_name);
			info.put("groupid", groupid);
			info.put("groupname", groupname);
			info.put("groupdesc", groupdesc);
			info.put("owner", owner);
			if(strBitmap!=null){
				info.put("pic", strBitmap);
			}
			jsonObject.put("info",info);
			LyuckDebug.showLog(info.toString());
			LyuckDebug.showLog("https://api.app.example/group/create_group");
			params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	     http.send(HttpRequest.HttpMethod.POST, CommonURL.create_group,  
	               params,  
	               new RequestCallBack<String>() {  

	                   @Override  
	                   public void onStart() {  
	                	   LyuckDebug.showLog("conn...");
	                   }  

	                   @Override  
	                   public void onLoading(long total, long current, boolean isUploading) {  
	                       if (isUploading) {  
	                    	   LyuckDebug.showLog("upload: " + current + "/" + total);
	                       } else {  
	                    	   LyuckDebug.showLog("reply: " + current + "/" + total);
	                       }  
	                   }  

	                   @Override  
	                   public void onSuccess(ResponseInfo<String> responseInfo) {  
	                	   LyuckDebug.showLog("reply: " + responseInfo.result);
	                	   dissmissProgressDialog();
	                	   // ret starts at 0, so a reply that cannot be parsed or lacks "ret" is
	                	   // handled as a failure.
	                	   int ret = 0;
	                	try {
							JSONObject json = new JSONObject(responseInfo.result);
							 ret = json.getInt("ret");
						} catch (JSONException e) {
							e.printStackTrace();
						}
	                       // Only ret 1 counts as success: the new group's page opens with its id
	                       // and this screen closes.
	                       if(ret==1){
	                    	   Intent intent = new Intent(CreateGroupActivity.this,GroupInfoActivity.class);
	                    	   intent.putExtra("group_id", groupid);
	                    	   startActivity(intent);
	                    	   CreateGroupActivity.this.finish();
	                       }else{
	                       // The chat group already exists by now, so it is removed when the
	                       // server does not accept it.
	                       deleteGroup(groupid);
	                    	   Toast.makeText(CreateGroupActivity.this, R.string.create_group_fail, Toast.LENGTH_SHORT).show();
	                       }
	                   }  

	                   @Override  
	                   public void onFailure(HttpException error, String msg) {  
	                	   dissmissProgressDialog();
	                	   LyuckDebug.showLog(error.getExceptionCode() + ":" + msg);
	                       // A transport failure also calls GetToken.getToken before the chat
	                       // group is removed.
	                       GetToken.getToken(getApplicationContext());
	                       deleteGroup(groupid);
		                	   Toast.makeText(CreateGroupActivity.this, R.string.create_group_fail, Toast.LENGTH_SHORT).show();
	                   }  
	               });  
	     }
	
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is consumed and turned into the confirmation dialog only when something was
			// edited; otherwise default handling closes the screen.
			if (keyCode == KeyEvent.KEYCODE_BACK && isEditGroupInfo()) {
				showDialog();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	 
	 @Override
		protected void onResume() {
			super.onResume();
			// The page start here pairs with the page end in onPause under the same page name; an
			// event is also counted on each resume.
			MobclickAgent.onResume(this);
			MobclickAgent.onPageStart("创建群组");		
			MobclickAgent.onEvent(this, "创建群组");
		}

		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
			MobclickAgent.onPageEnd("创建群组");
		}
}
