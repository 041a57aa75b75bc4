/*
 * Handles the result of a login request that arrives as a message. A successful JSON reply is
 * copied into the "i_user" shared preferences and a statistics GET is sent. In China mode the chat
 * SDK login is attempted, either with the chat password in the reply or after registerHXUser asks
 * the backend for one. The activity is then replaced by the main, account-setting or login screen,
 * depending on the reply and the mode field, and a toast chosen by the reply code may follow. The
 * constructors capture the activity, credentials, dialog and preferences that these steps share.
 */
package com.zendera.powerbeats.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.LoginActivity;
import com.zendera.powerbeats.app.MainActivity;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.app.RegisterActivity;
import com.zendera.powerbeats.app.SettingAccountActivity;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;
import com.zendera.powerbeats.thread.LoginThread;
import com.zendera.powerbeats.util.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak") public class LoginHandler {
	
	private Activity context;
	/**
	 * Loading dialog shown during login. It may be null, and it is dismissed when the message
	 * arrives, whatever the outcome.
	 */
	private LoadingDialog dialog;
	/**
	 * Stored verbatim under i_username on success, and also passed to registerHXUser as the
	 * nickname.
	 */
	private String User;
	private String pass;
	/**
	 * Preferences named "i_user", where every login value below is written.
	 */
	private SharedPreferences sp;
	/**
	 * Zero makes a successful login open the next screen and finish the activity. Any other value
	 * stays on the current screen and skips the reply toast. The four-argument constructor leaves
	 * it at zero.
	 */
	private int mode=0; 

	public LoginHandler(Activity context, String User, String pass,
			LoadingDialog dialog,int mode){
		this.mode=mode;
		this.context = context;
		this.dialog = dialog;
		this.User = User;
		this.pass = pass;
		sp = context.getSharedPreferences("i_user", Activity.MODE_PRIVATE);
	}
	public LoginHandler(Activity context, String User, String pass,
			LoadingDialog dialog){
		this.context = context;
		this.dialog = dialog;
		this.User = User;
		this.pass = pass;
		sp = context.getSharedPreferences("i_user", Activity.MODE_PRIVATE);
	}
	
	public Handler loginHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(dialog!=null){
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}
			// An empty reply counts as a failed login and reopens the login screen. The handler
			// does not return here, so the switch still runs, and parsing the empty string throws
			// a JSONException that is caught and printed.
			if(msg.obj.toString().equals("")){
				CommonM.setToast(context,context.getResources().getString(R.string.login_failure));
				context.startActivity(new Intent(context,LoginActivity.class));
				context.finish();
			}
			switch (msg.arg1) {
			case LoginThread.LOGINSTATE:
				try {
					String str = msg.obj.toString();
					Log.e("","人信息");
					JSONObject json = new JSONObject(str);
					int retcode = json.getInt("ret");
					if(retcode==1){
						// Each getString and getJSONObject below throws if its key is missing.
						// That jumps to the catch before commit, so a reply lacking name, uid or
						// global_sesison saves nothing.
						JSONObject json2 = json.getJSONObject("data");
						SharedPreferences.Editor e = sp.edit();
						e.putString("i_username_s", json2.getString("name"));
						// China mode keeps the phone number and other regions keep the email. A
						// null or absent field leaves the stored value untouched.
						if(PowerbeatsApplication.isChina){
							if(!json2.isNull("phone")){
								e.putString("i_phone", json2.getString("phone"));
							}
						}else{
							if(!json2.isNull("email")){
								e.putString("i_mail", json2.getString("email"));
							}
						}
						String muid = json2.getString("uid");
						e.putString("i_uid", muid);
						e.putString("i_username", User);
						e.putString("i_password", pass);
						// The session token and expiration sit in a nested object. The same token
						// is reused for the chat registration request below.
						JSONObject sessisonJSON = json2.getJSONObject("global_sesison");
						e.putString("token", sessisonJSON.getString("token"));
						e.putString("i_expiration", sessisonJSON.getString("expiration"));
						
						
				        // Reports the login to the statistics server. doGet only prints the reply,
				        // so its outcome never affects the login flow.
				        String actionUrl = String.format(
	                    		"%s/frontend/login/?c=%s&user_id=%s&platform=android",
	                    		CommonURL.SDCP_PATH,
	                    		"YOUR_STATISTICS_APP_KEY",
	                    		muid);
						doGet(actionUrl,1);
						
                        if(PowerbeatsApplication.isChina){
                        	try {
                        		//登录环信账户
                        		if(!json2.isNull("hx_password")){
                        			// Logs into the chat SDK with the uid and the chat password
                        			// from the reply. Success and failure are reported only
                        			// through this callback and do not change which screen opens.
                        			EMChatManager.getInstance().login(json2.getString("uid"),json2.getString("hx_password"),new EMCallBack() {//回调
                        				@Override  
                        				public void onSuccess() {  
                        					Log.e("","------------登陆聊天服务器成功！");
		                        			try {
	                    						// Syncs groups by fetching the list, then each
	                    						// group's details, and saving them locally. An
	                    						// exception stops the loop at that group.
	                    						List<EMGroup> grouplist = EMGroupManager.getInstance()
								                        						.getGroupsFromServer();
			                        			for(EMGroup g:grouplist){
			                        				EMGroupManager.getInstance().createOrUpdateLocalGroup
			                        					(EMGroupManager.getInstance().getGroupFromServer(g.getGroupId()));
			                        			}
				                    		} catch (EaseMobException e) {
							    				e.printStackTrace();
							    			}
                        				}  
                        				@Override  
                        				public void onProgress(int progress, String status) {  
                        				}  
                        				@Override  
                        				public void onError(int code, String message) {  
                        					Log.d("main", "登陆聊天服务器失败！");
                        				}  
                        			}); 
                        		}else{
                        			// With no chat password in the reply, the backend is asked to
                        			// register a chat account. That call may finish the activity
                        			// on its own later.
                        			registerHXUser(muid, sessisonJSON.getString("token"),User);
                        		}
							} catch (JSONException e1) {
							} 
                        }
                        
						boolean userstate=false;
						// Tests the raw reply text rather than the data object, so "nickname"
						// anywhere in the reply marks the profile as complete. Height, weight and
						// gender must then also be present in data, or the exception skips the
						// commit.
						if(str.contains("nickname")){
							String nickname = json2.getString("nickname");
							String height = json2.getString("height");
							String weight = json2.getString("weight");
							String gender = json2.getString("gender");
							e.putString("i_nickname", nickname);
							e.putString("i_height", height);
							e.putString("i_weight", weight);
							e.putString("i_sex", gender);
							userstate=true;
						}
						// A missing picture key clears both picture entries. A present but empty
						// path leaves whatever was stored before.
						if(!json2.isNull("full_pic_path")){
							String userphoto = json2.getString("full_pic_path");
							if(!"".equals(userphoto)){
								e.putString("i_pic_path", userphoto);
								Log.e("test","人头像路径=="+userphoto);
							}
						}else{
							e.putString("i_pic_path", "");
							e.putString("i_pic", "");
						}
						
						// The login flag and all values above become persistent only here.
						e.putBoolean("i_islogin", true);
						e.commit();
						
						// In mode 0, a complete profile opens the main screen, and otherwise the
						// account-setting screen opens so the profile can be filled in.
						if(mode==0){
							if(userstate){
								context.startActivity(new Intent(context,MainActivity.class));
							}else{
								context.startActivity(new Intent(context,SettingAccountActivity.class));
							}
							context.finish();
						}else{
							// Leaves the switch, so a non-zero mode success shows no toast.
							break;
						}
					}else{
						// Any ret other than 1 sends the user back to the login screen.
						context.startActivity(new Intent(context,LoginActivity.class));
						context.finish();
					}
					
					// Reached after a mode-0 success and after any failure. The reply code picks a
					// localized message, and unmatched codes show the server's msg field, which
					// throws into the catch if that key is absent.
					if(retcode==RegisterActivity.USERPHONENUMBERDOESEXIST){
						 CommonM.setToast(context, context.getResources().getString(R.string.USERPHONENUMBERDOESEXIST));
					}else if(retcode==RegisterActivity.USEREMAILDOESEXIST){
						CommonM.setToast(context, context.getResources().getString(R.string.USEREMAILDOESEXIST));
					}else if(retcode==RegisterActivity.USERNAMEDOESEXIST){
						CommonM.setToast(context, context.getResources().getString(R.string.USERNAMEDOESEXIST));
					}else if(retcode==RegisterActivity.MISSINGORERRORPARAMETERS){
						CommonM.setToast(context, context.getResources().getString(R.string.MISSINGORERRORPARAMETERS));
					}else if(retcode==RegisterActivity.DBAPICONNECTIONFAIL){
						CommonM.setToast(context, context.getResources().getString(R.string.DBAPICONNECTIONFAIL));
					}else if(retcode==RegisterActivity.CERTSERVERFAIL){
						CommonM.setToast(context, context.getResources().getString(R.string.CERTSERVERFAIL));
					}else if(retcode==RegisterActivity.MSGSERVERFAIL){
						CommonM.setToast(context, context.getResources().getString(R.string.MSGSERVERFAIL));
					}else if(retcode==RegisterActivity.EMAILDOMAINCANNOTBERESOLVED){
						CommonM.setToast(context, context.getResources().getString(R.string.EMAILDOMAINCANNOTBERESOLVED));
					}else if(retcode==RegisterActivity.VALIDATIONCODENOTCORRECT){
						CommonM.setToast(context, context.getResources().getString(R.string.VALIDATIONCODENOTCORRECT));
					}else if(retcode==RegisterActivity.FAILTOVALIDATEPHONENUMBER){
						CommonM.setToast(context, context.getResources().getString(R.string.FAILTOVALIDATEPHONENUMBER));
					}else{
						CommonM.setToast(context, json.getString("msg"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};
	
	
	  /**
	   * Sends a GET request and only prints the URL, status and body or error. Nothing is returned
	   * to the caller.
	   */
	  private void doGet( String url,int actionid){
	    	
	    	Log.e("","url=="+url);
	        HttpUtils http = new HttpUtils();
	        // Cached GET responses expire after 10 seconds (10*1000 ms).
	        http.configCurrentHttpCacheExpiry(10*1000);
	        http.send(HttpRequest.HttpMethod.GET,url,new RequestCallBack<String>() {

	                @Override
	                public void onStart() {
	                }

	                @Override
	                public void onSuccess(ResponseInfo<String> responseInfo) {
	                	System.out.println("url="+url);
	            		System.out.println("statusCode=" + responseInfo.statusCode);
	            		System.out.println("response=" + responseInfo.result);
	           
	                }

	                @Override
	                public void onFailure(HttpException error, String msg) {
	                	System.out.println("url="+url);
	               	 System.out.println("msg=" + msg);
						System.out.println("error=" + error.toString());
							}
	            });
	    }
	  
	/**
	 * Asks the backend to create a chat account for the user. When the reply carries a chat
	 * password, that password is used to log into the chat SDK.
	 */
	protected void registerHXUser(String muid, String token, String nickname) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		// The body is a JSON object with uid, token and nickname, sent as UTF-8.
		params.addHeader("content-type", "application/json");
		
		try {
			JSONObject json=new JSONObject();
			json.put("uid", muid);
			json.put("token", token);
			json.put("nickname", nickname);
			// If building the body fails, the exception is printed and the POST is still sent,
			// without a body.
			params.setBodyEntity(new StringEntity(json.toString(), "UTF-8"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		http.send(HttpRequest.HttpMethod.POST,
				CommonURL.reg_hx,
		    	params,
		    	new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LyuckDebug.showLog("conn...");
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						if (isUploading) {
							LyuckDebug.showLog("upload: " + current + "/"
									+ total);
						} else {
							LyuckDebug.showLog("reply:2 " + current + "/"
									+ total);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Stays null when the reply has no data, and then nothing further happens
						// on ret 1.
						JSONObject o = null;
						try {
							JSONObject json_res = new JSONObject(responseInfo.result);
							int ret = json_res.getInt("ret");
							if(!json_res.isNull("data")){
								o = json_res.getJSONObject("data");
							}
							if(ret==1){
								if(o!=null){
									if(!o.isNull("hx_password")){
					        			// Defaults to 0 when the reply omits has_reg_hx.
					        			int has_reg_hx = 0;
					        			if(!o.isNull("has_reg_hx")){
					        				has_reg_hx = o.getInt("has_reg_hx");
					        			}
					        			final String hx_pass = o.getString("hx_password");
					        			EMChatManager.getInstance().login(muid,hx_pass,new EMCallBack() {//回调  
				        				@Override  
				        				public void onSuccess() {  
				        					// Finishes the activity only once the chat login
				        					// succeeds. The password is saved under hx_password in
				        					// the same "i_user" preferences.
				        					context.finish();
				        					Log.d("main", "登陆聊天服务器成功！");
				        					sp.edit().putString("hx_password", hx_pass).commit();
				        					try {
				    									List<EMGroup> grouplist = EMGroupManager.getInstance().getGroupsFromServer();
					        							for(EMGroup g:grouplist){
					        								EMGroupManager.getInstance().createOrUpdateLocalGroup
					        									(EMGroupManager.getInstance().getGroupFromServer(g.getGroupId()));
					        							}
					    						} catch (EaseMobException e) {
					    							e.printStackTrace();
					    						}
				        				}  
				        				@Override  
				        				public void onProgress(int progress, String status) {  
				        				}  
				        				@Override  
				        				public void onError(int code, String message) {  
				        					Log.d("main", "登陆聊天服务器失败！");
				        				}  
				        			});  
					        			
					        		}
								}
							}else{
								// Any ret other than 1 finishes the activity without a chat login.
								context.finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Request failures are only logged. The activity stays open and no chat
						// login is tried.
						LyuckDebug.showLog(error.getExceptionCode() + ":" + msg);
					}
				});
	}
}
