/*
 * Shows the members of one chat group, lets the group owner remove members, and opens a member's
 * detail screen on tap. loadMembers gets the group on a background thread, builds one Member per
 * id, then sends one profile request per member through getMemberInfoByUid. Each request raises
 * dialogShowNumber, and each reply lowers it through dissmissProgressDialog. When it is back to
 * zero, the adapter, item-click, search and clear handlers are attached. The uid and token read in
 * onCreate go into every request body; getMembersFromService is a one-request path that builds the
 * whole list from a single group reply.
 */
package com.zendera.powerbeats.lyuck.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.lyuck.adapter.MemberListAdapter;
import com.zendera.powerbeats.lyuck.adapter.MemberListAdapter.OnRemoveMemberListener;
import com.zendera.powerbeats.lyuck.test.Member;
import com.zendera.powerbeats.lyuck.util.GetToken;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;
import com.zendera.powerbeats.util.BaseHintDialog;
import com.zendera.powerbeats.util.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's click listener in addWidget, and that handler is replaced once
 * all member lookups finish.
 */
public class MembersActivity extends Activity implements OnItemClickListener{

	private MemberListAdapter adapter;
	private ListView lv_members;
	/**
	 * Group id passed in the launching intent's "group_id" extra; used for the server fetch and
	 * stored in every Member.
	 */
	private String group_id;
	private EditText et_search;
	private ImageView iv_clear;
	/**
	 * Shared member list: filled on a background thread in loadMembers, then read and updated by
	 * index in the UI-thread callbacks and by the remove flow.
	 */
	private List<Member> mMembers;
	/**
	 * Only ever flips from false to true, so the search box opens once and is not closed again by
	 * onClick.
	 */
	private boolean isOpenSearchBox = false;
	private LoadingDialog progDialog;
	
	private SharedPreferences sp;
	/**
	 * Read from the "i_user" preferences, defaulting to empty strings when absent; sent as "uid"
	 * and "token" in each request body and used to check group ownership.
	 */
	private String uid;
	private String token;
	/**
	 * Cached group; loadMembers asks the server only while this is still null.
	 */
	EMGroup group = null;
	
	private boolean isRemove = false;
	/**
	 * Handed to the adapter in dissmissProgressDialog and asked by it to remove a member; the
	 * actual removal happens asynchronously after the user confirms.
	 */
	private OnRemoveMemberListener removeListener = new OnRemoveMemberListener(){

		@Override
		public boolean onRemoveListener(Member member) {
			// The dialog is offered only when the current user owns the group and the chosen
			// member is not flagged as manager, which loadMembers sets for the owner, so the owner
			// cannot remove themselves.
			if(group.getOwner().equals(uid) && !member.isManager()){
				final BaseHintDialog bhd = new BaseHintDialog(MembersActivity.this);
				bhd.setTextTop( getResources().getString(R.string.remove_member_info));
				bhd.setTextCenter(getResources().getString(R.string.is_remove_member));
				bhd.setPositiveButton(null, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						bhd.dismiss();
						isRemove = true;
						// The group removal is a blocking network call, so it runs off the UI
						// thread, and every UI change is posted back with runOnUiThread.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									EMGroupManager.getInstance().removeUserFromGroup(member.getGroupid(),
											member.getUid());
								} catch (EaseMobException e) {
									e.printStackTrace();
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(MembersActivity.this, R.string.remove_fail, Toast.LENGTH_SHORT).show();
										}
									});
									// Stops here so a failed removal never reaches the block that
									// drops the member from the list.
									return;
								}
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// Removes the member from both the activity's list and the
										// adapter, then refreshes, so the row disappears without
										// reloading the group.
										mMembers.remove(member);
										Toast.makeText(MembersActivity.this, R.string.remove_success, Toast.LENGTH_SHORT).show();
										//表示成员有改动
										GroupInfoActivity.isAddMember = true;
										adapter.removeMember(member);
										adapter.notifyDataSetChanged();
									}
								});
							}
						}).start();
					}

				});
				bhd.setNegativeButton(null, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						bhd.dismiss();
					}
				});
				return isRemove;
			}
			return false;
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_members);
		// May be null if the extra is missing, in which case the server fetch in loadMembers gets
		// a null id.
		group_id = getIntent().getStringExtra("group_id");
		
		sp = getSharedPreferences("i_user",MODE_PRIVATE);
		uid = sp.getString("i_uid","");
		token = sp.getString("token","");
		
		
		// 崩溃时通过邮件发送错误报告
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Writer info = new StringWriter();
				PrintWriter printWriter = new PrintWriter(info);
				ex.printStackTrace(printWriter);
				String version = Build.VERSION.SDK_INT + "\n";
				String model = Build.MODEL + "\n";
				String trace = info.toString();
				Log.d("----[ERROR]----","----" + info.toString());
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("mailto:bugs@mail.example"));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				sendIntent.putExtra(
					Intent.EXTRA_TEXT,
					"Version code is " + version + "Model is "
						+ model + trace);
				try {
					startActivity(sendIntent);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		addWidget();
		// Created once here; dissmissProgressDialog only rebuilds the list while this is non-null.
		if(progDialog == null)
			progDialog = new LoadingDialog(this);
		loadMembers();
		
	}
	

	
	private void addWidget(){
		lv_members = (ListView) findViewById(R.id.lv_members);
		lv_members.setOnItemClickListener(this);
		et_search = (EditText) findViewById(R.id.et_search);
		iv_clear = (ImageView) findViewById(R.id.iv_clear);
	}
	
	
	public void onClick(View v){
		switch(v.getId()){
		case R.id.ll_search:
		case R.id.iv_search:
		case R.id.tv_search:
			if(!isOpenSearchBox){
				isOpenSearchBox = !isOpenSearchBox;
				// Scales X from 0 to full width with Y fixed at 1, so the search field grows
				// sideways over 1000 ms.
				ScaleAnimation sa = new ScaleAnimation(0,1.0f,1.0f,1.0f);
				sa.setDuration(1000);
				findViewById(R.id.tv_search).setVisibility(View.GONE);
				et_search.setVisibility(View.VISIBLE);
				et_search.startAnimation(sa);
				et_search.setFocusable(true);
				findViewById(R.id.iv_clear).setVisibility(View.VISIBLE);
				
			}
			break;
		case R.id.iv_clear:
			et_search.setText("");
			break;
		case R.id.group_members_back:
			// Closes a showing dialog before finish so it is not left attached to a finished
			// activity.
			if(progDialog != null && progDialog.isShowing()){
				progDialog.dismiss();
			}
			finish();
			break;
		}
		
	}
	
	public void loadMembers(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Reuses the cached group when present; if the fetch throws, group stays null
					// and nothing below runs, leaving the list empty.
					group = group==null?
							EMGroupManager.getInstance().getGroupFromServer(group_id):
								group;
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				if(group!=null){
					List<String> ms = group.getMembers();
					mMembers = new ArrayList<Member>();
					for(String s:ms){
						// Each id is used as both uid and provisional name, with an empty picture,
						// until getMemberInfoByUid fills in the profile; the manager flag is true
						// only for the owner.
						mMembers.add(new Member(  s,s,"",group_id,group.getOwner().equals(s)));
					}
					// Requests are started on the UI thread, one per index; with zero members no
					// request is sent, the counter never changes and no adapter is set.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							for(int i=0;i<mMembers.size();i++){
								getMemberInfoByUid(i);
							}
							
						}
					});
				}
				
			}
		}).start();
		
		
		
	}
	
	public void getMemberInfoByUid(int index){
		// Only increments the pending-request counter; dissmissProgressDialog decrements it when
		// this request replies.
		showProgressDialog("");
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid",uid);
			jsonObject.put("token",token);
			// The index ties the reply to its member; for three members, indexes 0, 1 and 2 each
			// send their own "get_uid".
			jsonObject.put("get_uid",mMembers.get(index).getUid());
			Log.e("","----****"+mMembers.get(index).getUid());
			StringEntity body = new StringEntity(jsonObject.toString(),"UTF-8");
			 params.setBodyEntity(body);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.e("","----****https://api.server.example/users/get_by_id");
		http.send(HttpMethod.POST, CommonURL.get_by_id, params,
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
							LyuckDebug.showLog("reply: " + current + "/" + total);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LyuckDebug.showLog("reply:-----**** " + responseInfo.result);
						
						try {
							JSONObject result = new JSONObject(responseInfo.result);
							int resultCode = result.getInt("ret");
								// Profile fields are copied only when "ret" is nonzero; JSON null
								// nickname or picture leaves the provisional value in place.
								if(resultCode!=0){
									
								if(!result.getJSONObject("data").isNull("nickname")){
									mMembers.get(index).setName(result.getJSONObject("data").getString("nickname"));
								}
								if(!result.getJSONObject("data").isNull("full_pic_path")){
									mMembers.get(index).setPic(result.getJSONObject("data").getString("full_pic_path"));
								}
								
								}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after a parse error too, so every reply decrements the counter
						// exactly once on success.
						dissmissProgressDialog(); 
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LyuckDebug.showLog(error.getExceptionCode() + ":" + msg);
						// Failures also decrement, so one unreachable profile does not keep the
						// list from being built; that member keeps its id as name.
						dissmissProgressDialog();
					}
				});
		
	}
	
	
	public void getMembersFromService(){
		// Starts a fresh list each call, so results are never appended to an earlier load.
		mMembers = new ArrayList<Member>();
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid",uid);
			jsonObject.put("token",token);
			jsonObject.put("groupid",group_id);
			
			System.out.println("--LYUCK--"+group_id);
			StringEntity body = new StringEntity(jsonObject.toString(),"UTF-8");
			 params.setBodyEntity(body);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		http.send(HttpMethod.POST, CommonURL.get_group_member, params,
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
							LyuckDebug.showLog("reply: " + current + "/" + total);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LyuckDebug.showLog("reply:+++++++ " + responseInfo.result);
						
						try {
							JSONObject result = new JSONObject(responseInfo.result);
							int resultCode = result.getInt("ret");
							if(resultCode!=0){
								String owner = result.getJSONObject("data").getString("owner");
								// Member ids come as one comma-separated string; for "a,b" the
								// profiles are read from keys "user::a" and "user::b" in
								// members_names.
								String[] members_ids = result.getJSONObject("data").getString("members").split(",");
								JSONObject members_names = result.getJSONObject("data").getJSONObject("members_names");
								
								for(int i=0;i<members_ids.length;i++){
									JSONObject member = members_names.getJSONObject("user::"+members_ids[i]);
									String uid  = member.getString("uid");
									String nickname  = member.getString("nickname");
									String pic  = member.getString("pic_path");
									// A missing key or field throws JSONException, which skips the
									// rest of the loop and the adapter setup below, leaving a
									// partial list with no adapter.
									Member mem = new Member(uid,nickname,pic,group_id,uid.equals(owner));
									mMembers.add(mem);
								}
								
								adapter = new MemberListAdapter(MembersActivity.this,mMembers);
								lv_members.setAdapter(adapter);
								lv_members.setOnItemClickListener(new OnItemClickListener(){

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
									}
									
								});
								et_search.addTextChangedListener(new TextWatcher() {
									
									@Override
									public void onTextChanged(CharSequence s, int start, int before, int count) {
										adapter.getFilter().filter(et_search.getText().toString().trim());
										if(et_search.getText().toString().trim().length()>0)
											iv_clear.setVisibility(View.VISIBLE);
										else
											iv_clear.setVisibility(View.GONE);
										adapter.notifyDataSetChanged();
									}
									
									@Override
									public void beforeTextChanged(CharSequence s, int start, int count, int after) {
										
									}
									
									@Override
									public void afterTextChanged(Editable s) {
										
									}
								});
								iv_clear.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										et_search.getText().clear();
									}
								});
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LyuckDebug.showLog(error.getExceptionCode() + ":" + msg);
						// On a request failure it asks GetToken for a new token; the member list
						// is not retried.
						GetToken.getToken(getApplicationContext());
					}
				});
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//点击item开启active
		startActivity(new Intent(MembersActivity.this,MemberInfoActivity.class));
	}
	
	
	
	/**
	 * Number of profile requests still waiting for a reply; the list is built when it returns to
	 * zero.
	 */
	public int dialogShowNumber = 0;
	// 计数待完成的请求
	private void showProgressDialog(String message) {
		
		dialogShowNumber++;

	}

	private void dissmissProgressDialog(){
		dialogShowNumber--;
		// With three members the counter goes 3, 2, 1, 0, so the adapter and listeners are set
		// once, after the last reply.
		if(progDialog!=null && dialogShowNumber ==0){
			// Built from the now-complete mMembers and wired to removeListener so rows can offer
			// removal.
			adapter = new MemberListAdapter(MembersActivity.this,mMembers);
			adapter.setOnRemoveMemberListener(removeListener);
			lv_members.setAdapter(adapter);
			lv_members.setOnItemClickListener(new OnItemClickListener(){

				@Override
				public void onItemClick(
						AdapterView<?> parent, View view,
						int position, long id) {
					//开始活动
					Member item = adapter.getItem(position);
					Intent intent = new Intent(MembersActivity.this, MemberInfoActivity.class);
					intent.putExtra("member_uid", item.getUid());
					intent.putExtra("member_name", item.getName());
					// The picture extra is added only when non-null; loadMembers sets it to empty,
					// so a member without a profile picture still sends an empty string.
					if(item.getPic()!=null){
						intent.putExtra("member_pic", item.getPic());
					}
					startActivity(intent);
				}
				
			});
			et_search.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Filters on the trimmed text and shows the clear icon only when that text is
					// non-empty.
					adapter.getFilter().filter(et_search.getText().toString().trim());
					if(et_search.getText().toString().trim().length()>0)
						iv_clear.setVisibility(View.VISIBLE);
					else
						iv_clear.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
			iv_clear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					et_search.getText().clear();
				}
			});
			
			// Dismisses the dialog only if showing; showProgressDialog never shows it itself.
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
		
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Page start and event here pair with the page end in onPause so the analytics library can
		// time the visit.
		MobclickAgent.onPageStart("总群成员信息"); 	// 页面统计分析
		MobclickAgent.onEvent(this, "总群成员信息");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("总群成员信息");
	}

}
