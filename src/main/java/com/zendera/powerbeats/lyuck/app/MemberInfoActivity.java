/*
 * Shows one group member's profile and the groups that member has joined. The name and avatar come
 * from the launching Intent's extras, and the group list is fetched from the server. onCreate
 * reads the extras, installs a process-wide crash handler, binds the views in addWidget, then
 * calls getJoinedGroupsFromServer. That method's asynchronous callback fills infos and attaches a
 * JoinedGroupAdapter to the list. Both request methods share progDialog through showProgressDialog
 * and dissmissProgressDialog, and onResume and onPause report page start and end to the analytics
 * agent under one page name.
 */
package com.zendera.powerbeats.lyuck.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.adapter.JoinedGroupAdapter;
import com.zendera.powerbeats.lyuck.test.SearchChild;
import com.zendera.powerbeats.lyuck.ui.CircleImageView;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;
import com.zendera.powerbeats.util.BaseBitmapUtil;
import com.zendera.powerbeats.util.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfoActivity extends Activity {

	private TextView group_members_name;
	private ListView lv_groups;
	private ImageView userPhoto;// 用户头像
	private LoadingDialog progDialog = null;// 提示向服务器请求数据
	/**
	 * Intent extra keys: a caller starting this activity puts the member's uid, display name and
	 * picture URL under these names.
	 */
	public static final String MEMBER_UID = "member_uid";
	public static final String MEMBER_NAME = "member_name";
	public static final String MEMBER_PIC = "member_pic";
	private String member_uid;
	private String member_name;
	private String member_pic;
	private JoinedGroupAdapter adapter;
	/**
	 * Holds one SearchChild per joined group; a new list replaces it on each accepted reply.
	 */
	private List<SearchChild> infos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.member_info);
		// getStringExtra gives null for an absent extra, so each of these three fields may be
		// null.
		member_uid=getIntent().getStringExtra(MEMBER_UID);
		member_name=getIntent().getStringExtra(MEMBER_NAME);
		member_pic=getIntent().getStringExtra(MEMBER_PIC);
		// Replaces the default handler for every thread in the process, not just this screen, and
		// the handler keeps a reference to this activity instance.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				Writer info = new StringWriter();
				PrintWriter printWriter = new PrintWriter(info);
				ex.printStackTrace(printWriter);
				// The SDK level and device model are placed before the stack trace in the mail
				// body so the report says where the crash happened.
				String versionCode=Build.VERSION.SDK_INT+"\n";
				String model=Build.MODEL+"\n";
				
				String errorDetail=info.toString();
				Log.d("----[ERROR]----", "----"+info.toString());
				Intent intent= new Intent(Intent.ACTION_SENDTO); 
				intent.setData(Uri.parse("mailto:bugs@app-support.example")); 
				intent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				intent.putExtra(Intent.EXTRA_TEXT, "Version code is "+versionCode+"Model is "+model+errorDetail);
				// The finally block hands the crash to the saved handler even if starting the mail
				// activity throws, so the usual crash handling still runs.
				try {
					MemberInfoActivity.this.startActivity(intent);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
				
			}
		});
		// The views must be bound before the request starts, because the success callback sets an
		// adapter on lv_groups.
		addWidget();
		getJoinedGroupsFromServer(member_uid);
	}

	private void addWidget() {
		userPhoto = (ImageView) findViewById(R.id.iv_member_icon);
		group_members_name = (TextView) findViewById(R.id.group_members_name);
		group_members_name.setText(member_name);
		lv_groups = (ListView)findViewById(R.id.lv_groups);
		// Only an empty string skips loading the avatar; a null picture extra passes this check
		// and goes on to displayImage.
		if(!"".equals(member_pic)){
			PowerbeatsApplication.imageLoader.displayImage(
					member_pic, userPhoto,
					PowerbeatsApplication.options);
		}
	}

	/**
	 * Has the public View-argument form that a layout onClick attribute can bind to; only the back
	 * button id is handled, and it closes the screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_members_back:
			finish();
			break;

		default:
			break;
		}

	}
	/**
	 * get_uid names the member whose groups are wanted, while uid and token from the "i_user"
	 * preferences identify the signed-in user and default to empty strings.
	 */
	public void getJoinedGroupsFromServer(String get_uid) {
		showProgressDialog("");
		SharedPreferences sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
		String uid = sp.getString("i_uid","");
		String token=sp.getString("token", "");
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("token", token);
			jsonObject.put("get_uid", get_uid);
			System.out.println("--LYUCK--"+get_uid);
			params.setBodyEntity(new StringEntity(jsonObject.toString(),
					"UTF-8"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.e("", "----****https://api.fitcloud.example/group/get_join_group");
		http.send(HttpRequest.HttpMethod.POST, CommonURL.get_join_group, params, new RequestCallBack<String>() {
					public void onStart() {
						LyuckDebug.showLog("conn...");
					}

					public void onLoading(long total, long current,
							boolean isUploading) {
						if (isUploading) {
							LyuckDebug.showLog("upload: " + current + "/"
									+ total);
						} else {
							LyuckDebug.showLog("reply: " + current + "/"
									+ total);
						}
					}

					public void onSuccess(ResponseInfo<String> responseInfo) {

						LyuckDebug.showLog("reply: " + responseInfo.result);
						try {
							JSONObject result = new JSONObject(
									responseInfo.result);
							int resultCode = result.getInt("ret");
							// Any nonzero ret is taken as success here. For example, ret 1 with
							// two entries in data gives two SearchChild items, while ret 0 leaves
							// the list as it was.
							if(resultCode!=0){
								infos=new ArrayList<SearchChild>();
								JSONArray data=result.getJSONArray("data");
								for (int i = 0; i < data.length(); i++) {
									String pic_path="";
									// isNull is true both for a missing key and for a JSON null,
									// and either case leaves pic_path empty.
									if(!data.optJSONObject(i).isNull("full_pic_path")){
										pic_path=data.optJSONObject(i).getString("full_pic_path");
									}
									// getString throws JSONException if groupid or groupname is
									// missing. That ends the loop before any adapter is set.
									SearchChild info=new SearchChild(data.optJSONObject(i).getString("groupid"), data.optJSONObject(i).getString("groupname"),pic_path,"");
									infos.add(info);
								}
								adapter=new JoinedGroupAdapter(MemberInfoActivity.this,infos);
								lv_groups.setAdapter(adapter);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// This sits after the catch, so the dialog is dismissed on parse errors as
						// well as on success.
						dissmissProgressDialog();
					}

					public void onFailure(HttpException error, String msg) {
						LyuckDebug.showLog(error.getExceptionCode() + ":" + msg);
						dissmissProgressDialog();
					}
				});
	}
	/**
	 * Creates the dialog only once, and not while the activity is finishing.
	 */
	private void showProgressDialog(String message) {
		if (progDialog == null && !isFinishing())
			progDialog = new LoadingDialog(this);
	}
	/**
	 * Checks both null and isShowing so that success and failure callbacks can call this without
	 * further checks.
	 */
	private void dissmissProgressDialog() {
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
	}
	/**
	 * Posts uid, token and pic_path, and also appends path to the endpoint URL. On ret exactly 1,
	 * the data.pic string is turned into a bitmap by BaseBitmapUtil.stringtoBitmap and shown in
	 * the given view.
	 */
	private void getPhotoThread(String path, final CircleImageView civGroupIcon) {
		showProgressDialog("");
		SharedPreferences sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
		String uid=sp.getString("i_uid", "");
		String token=sp.getString("token", "");
		HttpUtils http=new HttpUtils();
		RequestParams params=new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("token", token);
			jsonObject.put("pic_path",path);
			params.setBodyEntity(new StringEntity(jsonObject.toString(),"UTF-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		http.send(HttpRequest.HttpMethod.POST, CommonURL.get_photo+path, params, new RequestCallBack<String>() {
			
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
				// Here the dialog is dismissed before parsing, so a JSONException below does not
				// leave it open.
				dissmissProgressDialog();
				try {
					JSONObject result = new JSONObject(responseInfo.result);
					int resultCode = result.getInt("ret");
					if(resultCode==1){
						String pic=result.getJSONObject("data").getString("pic");
						// An empty or null pic leaves the view's current image unchanged.
						if(pic!=null && !"".equals(pic)){
							civGroupIcon.setImageBitmap(BaseBitmapUtil.stringtoBitmap(pic));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				LyuckDebug.showLog(error.getExceptionCode() + ":" + msg);
				dissmissProgressDialog();
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The page name passed to onPageStart must match the one in onPageEnd so the analytics
		// agent pairs the visit.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("群成员个人信息"); //统计页面
		MobclickAgent.onEvent(this, "群成员个人信息");
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Ends the page counted in onResume, so every resume is matched by this pause.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("群成员个人信息");
	}
}
