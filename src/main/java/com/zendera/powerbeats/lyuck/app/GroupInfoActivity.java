/*
 * Shows one chat group's details and lets the current user leave it, dismiss it, or ask to join;
 * the owner can also edit it. onCreate binds the views and starts getGroupFromServer. Its worker
 * thread fetches the chat SDK group and the server's group JSON, then posts a what==1 message to
 * handler. handler fills the views and sets currentAction from the user's role. currentAction (0
 * leave, 1 owner dismiss, 2 join) then steers onClick, the back key, and the icon and add-member
 * buttons. Before leaving, the owner's edits are compared with the loaded group_name, description
 * and strBitmap, and uploadGroupInfo posts them.
 */
package com.zendera.powerbeats.lyuck.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.app.ShowDialogActivity;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.bean.UserInfo;
import com.zendera.powerbeats.lyuck.util.GetToken;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;
import com.zendera.powerbeats.util.BaseBitmapUtil;
import com.zendera.powerbeats.util.BaseHintDialog;
import com.zendera.powerbeats.util.HttpUtil;
import com.zendera.powerbeats.util.LoadingDialog;
import com.zendera.powerbeats.util.SelectPopupWindowUtil;
import com.zendera.powerbeats.util.SetPhotoUtil;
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

/**
 * 群组详情页面
 */
@SuppressLint("HandlerLeak")
public class GroupInfoActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Members parsed from the server reply in handler, read by setImagePhoto for the avatars and
	 * by the creator row tap to find the owner's name and picture. Null until the first reply
	 * arrives.
	 */
	private List<UserInfo> users;
	/**
	 * Owner uid from the server reply; compared with the chat SDK's current user to pick
	 * currentAction, and with the users ids when the creator row is tapped.
	 */
	private String ownerid;
	private TextView group_info_title;// 群显示名标题
	private ToggleButton tglBtn_voice;//会话设置
	/**
	 * Intent extra keys; GROUP_ID and GROUP_NAME are sent to VerificationActivity when asking to
	 * join.
	 */
	public static final String GROUP_ID = "group_id";
	public static final String GROUP_NAME = "group_name";
	public static final String GROUP_MEMBER = "group_member";

	private TextView tv_creator;// 群主
	private TextView tv_group_name;// 群名称布局
	private TextView tv_group_desc;// 群描述布局
	private EditText et_group_name;// 群名称Edit
	private EditText et_group_desc;// 群描述Edit
	private TextView tv_members_number;// 成员数量
	/**
	 * The "i_user" preferences, holding the uid, token, firmware_version and to_char_group_id
	 * values read across this screen.
	 */
	private SharedPreferences sp;

	private String group_id;//群ID
	/**
	 * Chat SDK view of the group, written on the worker thread in getGroupFromServer and read on
	 * the main thread by handler and onClick. While it is null, handler stops after setting the
	 * title and creator.
	 */
	public EMGroup group = null;
	/**
	 * Set only by handler, so it stays 0 until a reply with a group arrives; a btn_next tap before
	 * then takes the leave path.
	 */
	private int currentAction = 0;//0[退出群]; 1[删除群]; 2[申请加入群];
	private BaseHintDialog dialog;

	private ImageView civ_group_icon, civ_userPhoto1, civ_userPhoto2, civ_userPhoto3, civ_userPhoto4;
	private ImageView add_iv_add_member;

	private LoadingDialog progDialog;

	// *********以下是图片相关的变量************
	public static Boolean isAddMember = false;
	/**
	 * PHOTO_RESULT answers the ShowDialogActivity picker; the camera code only starts a crop, and
	 * the gallery code decodes SetPhotoUtil.imagePath directly.
	 */
	public static final int PHOTO_RESULT = 0;// 结果
	public static final int PHOTO_RESULT_TOW = 2;// 结果 从Camera
	public static final int PHOTO_RESULT_THREE = 3;// 结果 从照片库
	/**
	 * bitmap is the last picked icon and strBitmap its string form; strBitmap is non-null only
	 * after a pick, and any non-null value counts as an unsaved change when leaving.
	 */
	private Bitmap bitmap;// 选中的图片
	private String strBitmap;
	/**
	 * Camera output location handed to SetPhotoUtil.doCrop after a PHOTO_RESULT_TOW result.
	 */
	@SuppressLint("SdCardPath")
	private Uri imageUri = Uri.parse("file:///sdcard/photo.jpg");

	// json 参数
	private String group_name = "";
	private String description = "";

	List<String> members = null;
	/**
	 * Request body for deleteGroup; the other requests build their own local params.
	 */
	private RequestParams params;
	/**
	 * Copy of to_char_group_id taken when btn_next is tapped; the leave and dismiss paths compare
	 * it with group_id to decide whether to reset the saved voice group.
	 */
	private String voice_group;

	private SharedPreferences.Editor editor = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_RESULT:
			if (resultCode == RESULT_OK) {
				bitmap = BitmapFactory.decodeFile(SetPhotoUtil.imagePath);
			} else {
				// When the picker does not return RESULT_OK, a bitmap it left in
				// ShowDialogActivity.photoBitmap is used instead.
				if (ShowDialogActivity.photoBitmap != null) {
					bitmap = ShowDialogActivity.photoBitmap;
				}
			}
			// bitmap keeps its earlier value when neither source gives one, so a previously picked
			// icon is shown and encoded again. photoBitmap is cleared after use so a later result
			// cannot pick it up twice.
			if (bitmap != null) {
				civ_group_icon.setImageBitmap(bitmap);
				// 转化为字符串
				strBitmap = BaseBitmapUtil.bitmaptoString(bitmap);
				ShowDialogActivity.photoBitmap = null;
			}

			break;
		// 调用相机拍照
		case PHOTO_RESULT_TOW:
			if (resultCode == RESULT_OK) {
				// Only starts the crop of the shot written to imageUri; nothing is decoded here.
				SetPhotoUtil.doCrop(GroupInfoActivity.this, imageUri);
			}
			break;
		// 调用图片库
		case PHOTO_RESULT_THREE:
			if (resultCode == RESULT_OK) {
				bitmap = BitmapFactory.decodeFile(SetPhotoUtil.imagePath);
				// The view is updated before the null check, while strBitmap changes only for a
				// decoded bitmap.
				civ_group_icon.setImageBitmap(bitmap);
				if (bitmap != null) {
					// 转化为字符串
					strBitmap = BaseBitmapUtil.bitmaptoString(bitmap);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the main thread. what==1 carries the get_group reply from getGroupFromServer. Any
	 * other what is read as a reply with data.pic, and only what==5 with ret 1 draws that pic as
	 * the icon.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// 关闭进度条
				dissmissProgressDialog();
				try {
					// msg.obj is the raw reply string. A JSONException from any missing field
					// stops the update at that point, so the later views keep their old values.
					JSONObject result = new JSONObject(msg.obj.toString());
					int resultCode = result.getInt("ret");
					Log.e("", "----result====" + result);
					// Any non-zero ret is handled as a group reply here, e.g. ret 1 fills the
					// screen and ret 0 leaves it as it is.
					if(resultCode != 0){

						JSONObject data = result.getJSONObject("data");
						group_name = data.getString("name");
						description = data.getString("description");
						int maxusers = data.getInt("maxusers");
						int affiliations_count = data.getInt("affiliations_count");

						JSONArray members_names = data.getJSONArray("members_names");

						Log.e("", "----renshu====" +members_names.length());

						// users is rebuilt on every reply, so a refetch after adding members
						// replaces the old list. full_pic_path is optional for each member; uid
						// and nickname must be present.
						users = new ArrayList<UserInfo>();
						for (int i = 0; i < members_names.length(); i++) {
							UserInfo user = new UserInfo();
							if (!members_names.getJSONObject(i).isNull("full_pic_path")) {
								String pic = members_names.getJSONObject(i).getString("full_pic_path");
								user.setPic(pic);
							}

							user.setId(members_names.getJSONObject(i).getString("uid"));
							user.setName(members_names.getJSONObject(i).getString("nickname"));
							users.add(user);
						}
						Log.e("", "----renshu====" +users.size());

						setImagePhoto(users);

						String ownername = data.getString("ownername");
						ownerid = data.getString("ownerid");
						String currentUID = EMChatManager.getInstance().getCurrentUser();

						// pic_path stays empty when the group has no full_pic_path, which leaves
						// picpath unchanged below.
						String pic_path = "";
						if(!data.isNull("full_pic_path")){
							pic_path = data.getString("full_pic_path");
						}

							group_info_title.setText(group_name);
							tv_creator.setText(ownername);

							// Without the chat SDK group the role cannot be checked, so the button
							// text and currentAction keep their previous values.
							if (group == null) {
								return;
							}

							// The shown name and description come from the chat SDK group, while
							// group_name and description, used for change detection, come from the
							// server reply.
							tv_group_name.setText(group.getGroupName());
							tv_group_desc.setText(group.getDescription());
							et_group_name.setText(group.getGroupName());
							et_group_desc.setText(group.getDescription());
							// Shown as count over capacity, e.g. 12 members with a limit of 200
							// gives "12/200".
							tv_members_number.setText(affiliations_count + "/" + maxusers);

							if(!"".equals(pic_path)){
								picpath = pic_path;

						}

							Log.e("----UID----", "--[" + ownerid + "]--[" + currentUID + "]--" + group.getMembers().size());

							// Owner: btn_next dismisses the group, and the edit fields and
							// add-member button become visible.
							if (ownerid.equals(currentUID)) {// 当前用户为群主
								currentAction = 1;
								((Button) findViewById(R.id.btn_next)).setText(R.string.group_dismiss_txt);
								et_group_name.setVisibility(View.VISIBLE);
								et_group_desc.setVisibility(View.VISIBLE);
								add_iv_add_member.setVisibility(View.VISIBLE);
							} else {

								// Linear scan of the SDK member list; because the loop breaks on
								// the first match, isMember ends true only if some member equals
								// the current user.
								boolean isMember = false;
								for(String s : group.getMembers()){
									isMember = s.equals(currentUID);
									if (isMember) {
										break;
									}
								}

								if (isMember) {// 是群的普通成员
									LyuckDebug.showLog("currentUID:"+currentUID);
									currentAction = 0;
									((Button) findViewById(R.id.btn_next)).setText(R.string.group_quit_txt);
								} else {
									// Not a member: btn_next becomes a join request.
									currentAction = 2;
									((Button) findViewById(R.id.btn_next)).setText(R.string.group_join_txt);
								}
								tv_group_name.setVisibility(View.VISIBLE);
								tv_group_desc.setVisibility(View.VISIBLE);
								add_iv_add_member.setVisibility(View.INVISIBLE);
							}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// Replies other than get_group: ret and data.pic are read. A parse failure before
				// ret is read leaves code 0, so nothing is drawn.
				String str = msg.obj.toString();
				int code = 0;
				String pic = null;
				try {
					JSONObject json = new JSONObject(str);
					code = json.getInt("ret");

					JSONObject pobj = json.getJSONObject("data");
					pic = pobj.getString("pic");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if(code == 1) {
					switch (msg.what) {
						case 5:
								if(pic != null) {
									// pic is decoded with the counterpart of the helper that
									// encodes strBitmap.
									civ_group_icon.setImageBitmap(BaseBitmapUtil.stringtoBitmap(pic));
								}
							break;
					}
				}
			}
		};
	};

	/**
	 * Server path of the group icon, set by handler only when the reply has a non-empty one.
	 */
	private String picpath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_info);

		// The group_id extra is used by every request and launch on this screen.
		group_id = getIntent().getStringExtra("group_id");
		Log.d("GROUP_ID", group_id);
		sp = getApplicationContext().getSharedPreferences("i_user", Context.MODE_PRIVATE);
		editor = sp.edit();
		// Replaces the process-wide handler. On any uncaught exception it builds a bug-report mail
		// with the SDK level, device model and stack trace. The exception is then passed to
		// PowerbeatsApplication.defaultHandler inside finally, so this happens even if starting
		// the mail screen throws.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {//Bug捕获后通过邮件发回
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Writer writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				ex.printStackTrace(printWriter);
				String version = Build.VERSION.SDK_INT + "\n";
				String model = Build.MODEL + "\n";
				String errorInfo = writer.toString();
				Log.d("----[ERROR]----", "----" + writer.toString());
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:bugs@service.example"));
				intent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				intent.putExtra(Intent.EXTRA_TEXT, "Version code is " + version + "Model is " + model + errorInfo);
				try {
					startActivity(intent);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		addWidget();// 加载UI
		// The icon is loaded by URL from get_group_pic plus the id, independently of the get_group
		// reply.
		PowerbeatsApplication.imageLoader.displayImage(CommonURL.get_group_pic + group_id, civ_group_icon,PowerbeatsApplication.options);
	}

	/**
	 * 加载UI控件
	 */
	private void addWidget() {
		// Binds the views, sets up the voice toggle and then starts the first fetch; the views
		// must be bound first because handler writes into them.
		group_info_title = (TextView) findViewById(R.id.group_info_title);

		tglBtn_voice = (ToggleButton) findViewById(R.id.tglBtn_voice);
		// The toggle is hidden when the stored firmware_version is "2.00", "1.00" (also the
		// default when unset) or one other fixed string, or when its third character is "5". E.g.
		// "3.51" gives strsub "5" and hides it, while "3.10" gives "1" and shows it. Values
		// shorter than 3 characters or without a dot leave strsub null, which passes that test.
		String str = sp.getString("firmware_version", "1.00");
		String strsub = null;
		if (str.contains(".")&&str.length()>=3) {
			strsub = (String) str.subSequence(2,3);
		}

		if((!str.equals("2.00"))&&(!str.equals("1.00"))&&(!str.equals("Qiwo"))&&(strsub == null ? true : !strsub.equals("5"))){
			String sessionid = sp.getString("to_char_group_id", "");
			// Checked only when this group is the one saved under to_char_group_id. The listener
			// is attached after setChecked, so setting this initial state does not run
			// onCheckedChanged.
			tglBtn_voice.setChecked(sessionid.equals(group_id)?true:false);
			tglBtn_voice.setOnCheckedChangeListener(this);
		}else{
			tglBtn_voice.setVisibility(View.GONE);
		}
		civ_group_icon = ((ImageView) findViewById(R.id.civ_group_icon));

		civ_userPhoto1 = ((ImageView) findViewById(R.id.userTitlePhoto1));
		civ_userPhoto2 = ((ImageView) findViewById(R.id.userTitlePhoto2));
		civ_userPhoto3 = ((ImageView) findViewById(R.id.userTitlePhoto3));
		civ_userPhoto4 = ((ImageView) findViewById(R.id.userTitlePhoto4));

		add_iv_add_member = (ImageView) findViewById(R.id.iv_add_member);

		tv_creator = (TextView) this.findViewById(R.id.tv_creator);


		et_group_name = (EditText) findViewById(R.id.et_group_name);
		et_group_desc = (EditText) findViewById(R.id.et_group_desc);

		tv_group_name = (TextView) findViewById(R.id.tv_group_name);
		tv_group_desc = (TextView) findViewById(R.id.tv_group_desc);

		tv_members_number = (TextView) findViewById(R.id.tv_members_number);

		getGroupFromServer(group_id);
	}

	/**
	 * Builds a uid, token and groupid body from "i_user" and runs the server request and the SDK
	 * lookups on a new thread. Their results reach the UI only through handler.
	 */
	public void getGroupFromServer(String groupId) {
		showProgressDialog("");// 显示进度框
		final SharedPreferences sp = getSharedPreferences("i_user", Context.MODE_PRIVATE); // 取出sp
		final String uid = sp.getString("i_uid", "");
		final String token = sp.getString("token", "");

		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("token", token);
			jsonObject.put("groupid", groupId);
			LyuckDebug.showLog("https://cloud.service.example/group/get_group");
			params.setBodyEntity(new StringEntity(jsonObject.toString(),"UTF-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

			// Final copy of the body for the worker thread; if a put failed, it holds only the
			// fields added before the failure.
			final String strJson = jsonObject.toString();
			/************** 创建请求，需要使用Handler 线程切换 (环信的群也在这个线程里取) *****************/
			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					try {
						// The group is fetched from the SDK only while still null, then written to
						// the SDK's local store. A failure leaves group as it was.
						group = group == null ?
								EMGroupManager.getInstance().getGroupFromServer(group_id) : group;
						EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
					Message mess = new Message();
					// HttpUtil.SendRequest posts the body to get_group, and the reply string it
					// returns becomes msg.obj.
					mess.obj = HttpUtil.SendRequest(CommonURL.get_group, strJson);
					try {
						// The group is fetched again after the server reply so handler sees
						// current SDK membership; if this throws, the earlier value stays.
						group = EMGroupManager.getInstance().getGroupFromServer(group_id);
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
					// what 1 routes the message to the group-info branch of handler.
					mess.what = 1;
					handler.sendMessage(mess);
					// 已排队的消息处理完就结束循环, 线程随之退出
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}).start();

	}

	/**
	 * Shows up to four member avatars in list order, e.g. 6 users fill slots 1–4, while 2 users
	 * fill slots 1–2 and leave 3–4 hidden. Slots 2–4 are hidden first so a shorter list leaves no
	 * old avatars showing; slot 1 is never hidden here. A user without a picture still gets a
	 * visible slot, but no image is loaded into it.
	 */
	protected void setImagePhoto(List<UserInfo> users) {
		civ_userPhoto2.setVisibility(View.GONE);
		civ_userPhoto3.setVisibility(View.GONE);
		civ_userPhoto4.setVisibility(View.GONE);

		if (users == null || users.size() <= 0) {
			return;
		}

		int size = 0;

		if (users.size() > 4) {
			size = 4;
		} else {
			size = users.size();
		}
		ImageView[] sivs = {civ_userPhoto1, civ_userPhoto2, civ_userPhoto3, civ_userPhoto4};
		for (int i = 0; i < size; i++) {
			sivs[i].setVisibility(View.VISIBLE);
			if (users.get(i).getPic() != null && !users.get(i).getPic().equals("")) {
				PowerbeatsApplication.imageLoader.displayImage(users.get(i).getPic(), sivs[i], PowerbeatsApplication.options);
			}
		}
	}

	@Override
	protected void onResume() {
		// Refetch only when the flag is set, and clear it so the next resume does not refetch.
		if (isAddMember) {
			isAddMember = false;
			getGroupFromServer(group_id);
		}
		super.onResume();

		// Analytics session and page tracking for this screen.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("群组信息");
		MobclickAgent.onEvent(this, "群组信息");
	}

	/**
	 * 事件监听
	 *
	 * @param v
	 */
	public void onClick(View v) {
		// Dispatches taps by view id. What btn_next does depends on currentAction as set by
		// handler.
		switch (v.getId()) {
		case R.id.btn_next:
			try {
				SharedPreferences sp = getSharedPreferences("i_user", Context.MODE_PRIVATE); // 取出sp
				// The saved voice group is read before acting so that leaving or dismissing can
				// reset it when it points at this group. The default is the same placeholder
				// written on reset, so a missing key never matches a group id.
				voice_group = sp.getString("to_char_group_id", "????");
				editor = null;
				switch (currentAction) {
				/**
				 * 退出群
				 */
				case 0:
					// Leaving goes straight to the chat SDK; an EaseMobException skips the toast,
					// result and finish below.
					EMGroupManager.getInstance().exitFromGroup(group_id);

					Toast.makeText(GroupInfoActivity.this,
							R.string.group_info_exit_ok, Toast.LENGTH_SHORT)
							.show();
					Intent intent = new Intent();
					intent.putExtra("is_remove", true);
					// The caller receives is_remove=true with RESULT_OK.
					setResult(RESULT_OK, intent);
					if(voice_group.equalsIgnoreCase(group_id)){
						editor = sp.edit();
						editor.putString("to_char_group_id", "????");
						editor.commit();
					}
					finish();
					break;

				/**
				 * 删除群
				 */
				case 1:
					// Dismissal goes through the server in deleteGroup, which closes the screen
					// only on ret 1.
					deleteGroup();
					break;

				/**
				 * 申请加入群
				 */
				case 2:
					Intent intent_join_group = new Intent(
							GroupInfoActivity.this, VerificationActivity.class);
					intent_join_group.putExtra(GROUP_ID, group_id);
					// group is non-null here, because handler sets currentAction 2 only after its
					// null check has passed.
					intent_join_group.putExtra(GROUP_NAME,
							group.getGroupName());
					startActivity(intent_join_group);
					break;
				default:
					break;
				}
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
			break;
		case R.id.civ_group_icon:
			/**
			 * 修改群图标
			 */
			if (currentAction == 1) {
				Intent photoIntent = new Intent(GroupInfoActivity.this,
						ShowDialogActivity.class);
				startActivityForResult(photoIntent, PHOTO_RESULT);
				overridePendingTransition(R.anim.avtivity_open, 0);
			}
			break;
		case R.id.ll_members:
			//跳转到成员页面
			Intent intent = new Intent(
					GroupInfoActivity.this,
					MembersActivity.class);
			intent.putExtra("group_id",group_id);
			startActivity(intent);
			break;
		case R.id.iv_add_member:
			// Owner only: a popup offers two ways to add members, matched by the chosen label
			// text. Each opens its screen with group_id.
			if (currentAction == 1) {
				final String[] str = { getString(R.string.group_info_yaoqing), getString(R.string.group_info_activity_fujin) };
				SelectPopupWindowUtil mSelectPopupWindow = new SelectPopupWindowUtil(GroupInfoActivity.this, new SelectPopupWindowUtil.OnDatePickerInfoListener() {
					@Override
					public void onDateReceiver(String date) {
						if (date.equals(getString(R.string.group_info_yaoqing))) {
							Intent i_yaoqing = new Intent(GroupInfoActivity.this,
									ContactActivity.class);
							i_yaoqing.putExtra("group_id",group_id);
							startActivity(i_yaoqing);
						} else if (date.equals(getString(R.string.group_info_activity_fujin))) {
							Intent i_yaoqing = new Intent(GroupInfoActivity.this,
									NearActivity.class);
							i_yaoqing.putExtra("group_id",group_id);
							startActivity(i_yaoqing);
						}
					}
				}, str, getString(R.string.xuanzhetianjiafangshi), 1);
				mSelectPopupWindow.showAtLocation((View) findViewById(R.id.lin_group_back), Gravity.BOTTOM, 0, 0);
			}
			break;
		case R.id.group_info_back:
			if (currentAction == 1) {
				// Leaving with unsaved edits asks first. Trimmed fields that differ from the
				// loaded name or description, or any picked icon, count as changes. Cancel
				// finishes without saving; confirm uploads, and uploadGroupInfo closes the screen
				// once the server answers.
				if (!(group_name.equals(et_group_name.getText().toString().trim()))
						|| !(description.equals(et_group_desc.getText().toString().trim()))||strBitmap!=null) {
					new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.group_hint)
							.setMessage(R.string.group_info_please_save)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.setPositiveButton(R.string.tip_d, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									uploadGroupInfo(group_id, et_group_name.getText().toString().trim(), et_group_desc.getText().toString().trim(), strBitmap);
								}
							})
							.show();
				} else {
					finish();
				}
			} else {
				finish();
			}

			break;

		case R.id.tv_group_name:

			if (currentAction != 1) {

			}

			break;



		case R.id.rel_groupinfo_create:
			// Opens the owner's profile by finding the owner id in users, passing its uid, name
			// and picture if any. Before handler has parsed a reply, users or ownerid is null and
			// the tap does nothing.
			if(users != null && users.size() > 0 && ownerid != null){

				for(int i = 0 ;i < users.size() ;i++) {
					if(ownerid.equals(users.get(i).getId())){
						Intent intent_member_info = new Intent(GroupInfoActivity.this, MemberInfoActivity.class);
						intent_member_info.putExtra("member_uid", users.get(i).getId());
						intent_member_info.putExtra("member_name", users.get(i).getName());
						if(users.get(i).getPic() != null) {
							intent_member_info.putExtra("member_pic", users.get(i).getPic());
						}

						startActivity(intent_member_info);
					}

				}
			}
			break;

		case R.id.tv_group_desc:
			if (currentAction != 1) {

			}
			break;

		}
	}

	/**
	 * Posts uid, token and groupid to delete_group. On ret 1 the caller gets is_remove, and a
	 * saved voice group equal to this one is reset; any other ret shows a send-failure toast.
	 */
	private void deleteGroup(){
		final HttpUtils http = new HttpUtils();
		params = new RequestParams();
		//设置线程数量
		http.configRequestThreadPoolSize(1000);
		// uid is sent as a number here, while the other requests send it as a string; a missing
		// uid becomes 0.
		int userid=Integer.parseInt(sp.getString("i_uid","0"));
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", userid);
			jsonObject.put("token", sp.getString("token",""));
			jsonObject.put("groupid", group_id);
			LyuckDebug.showLog("https://cloud.service.example/group/delete_group");
			params.setBodyEntity(new StringEntity(jsonObject.toString(),"UTF-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showProgressDialog("");
		http.send(HttpRequest.HttpMethod.POST, CommonURL.delete_group, params, new RequestCallBack<String>() {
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
				LyuckDebug.showLog("reply: "+responseInfo.result);
				dissmissProgressDialog();
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						int resultCode = jsonObject.getInt("ret");
						if(resultCode==1){
							Toast.makeText(GroupInfoActivity.this,
									R.string.group_info_dismiss_ok, Toast.LENGTH_SHORT)
									.show();
							Intent intent = new Intent();
							intent.putExtra("is_remove", true);
							setResult(RESULT_OK, intent);
							// voice_group was read in onClick before this request, so it holds the
							// saved value from the time of the tap.
							if(voice_group.equalsIgnoreCase(group_id)){
								editor = sp.edit();
								editor.putString("to_char_group_id", "????");
								editor.commit();
							}
							finish();
						}else{
							Toast.makeText(GroupInfoActivity.this,
									R.string.voice_activity_sendfail, Toast.LENGTH_SHORT)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				LyuckDebug.showLog(error.getExceptionCode() + ":" + msg);
				dissmissProgressDialog();
				// On a network failure a new token is requested through GetToken.
				GetToken.getToken(getApplicationContext());
			}
		});
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Turning the toggle on builds a BaseHintDialog. Only its positive button saves this group
		// under to_char_group_id. The negative button unchecks the toggle, which runs this
		// listener again with false and writes the placeholder. Turning it off writes the
		// placeholder directly.
		if(isChecked){
			dialog = new BaseHintDialog(this);
			dialog.setTextTop(getString(R.string.welcome_tale_set));
			dialog.setTitle(getString(R.string.please_pess_key));
			dialog.setNegativeButtons(null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tglBtn_voice.setChecked(false);
					dialog.dismiss();
				}
			});
			dialog.setPositiveButtons(null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tglBtn_voice.setChecked(true);
					sp.edit().putString("to_char_group_id", group_id).commit();
					dialog.dismiss();
				}
			});
		}else{
			sp.edit().putString("to_char_group_id", "????").commit();
		}
	}

	public void showShare(View view){

	}

	/**
	 * Sends uid, token and groupid plus the edited name, description and icon string nested under
	 * info to update_group. strbitmap is null when only the text changed; Android's JSONObject.put
	 * removes the key for a null value, so pic is then left out.
	 */
	public void uploadGroupInfo(String groupid,String groupname,String groupdesc,String strbitmap){
		showProgressDialog("");// 显示进度框
		final SharedPreferences sp = getSharedPreferences("i_user", Context.MODE_PRIVATE); // 取出sp
		final String uid = sp.getString("i_uid", "");
		String token = sp.getString("token", "");
		final HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		JSONObject info = new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("token", token);
			jsonObject.put("groupid", groupid);
			info.put("groupname", groupname);
			info.put("groupdesc", groupdesc);
			info.put("groupid", groupid);
			info.put("pic", strbitmap);
			jsonObject.put("info", info);
			LyuckDebug.showLog("--LYUCK--https://cloud.service.example/group/update_group");
			params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		http.send(HttpRequest.HttpMethod.POST,CommonURL.update_group, params, new RequestCallBack<String>() {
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
				int ret = 0;
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					ret = json.getInt("ret");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A new icon clears both image caches so the URL-based icon is loaded fresh next
				// time. The screen closes on any reply, success or not, but stays open on a
				// network failure.
				if(ret==1) {
					if (strbitmap != null) {
						PowerbeatsApplication.imageLoader.clearMemoryCache();
						PowerbeatsApplication.imageLoader.clearDiscCache();
					}
					Toast.makeText(GroupInfoActivity.this, R.string.group_info_activity_update_ok, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(GroupInfoActivity.this, R.string.group_info_activity_update_etix, Toast.LENGTH_SHORT).show();
				}

                finish();
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				dissmissProgressDialog();
				LyuckDebug.showLog(error.getExceptionCode() + ":" + msg);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key works like group_info_back. Non-owners, and owners without changes, go back
		// normally; otherwise the save dialog appears, and returning false keeps the activity open
		// until a button is chosen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentAction != 1)
				return super.onKeyDown(keyCode, event);

			if ((group_name.equals(et_group_name.getText().toString().trim()))&&(description.equals(et_group_desc.getText().toString().trim()))&&strBitmap==null) {
				return super.onKeyDown(keyCode, event);
			}
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					.setMessage(R.string.group_info_please_save)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setPositiveButton(R.string.tip_d, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							uploadGroupInfo(group_id, et_group_name.getText().toString().trim(), et_group_desc.getText().toString().trim(), strBitmap);
						}
					})
					.show();

			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates the LoadingDialog once and reuses it on later calls. Nothing is created while the
	 * activity is finishing, so progDialog can stay null.
	 */
	private void showProgressDialog(String message) {
		if (progDialog == null) {
			if (!GroupInfoActivity.this.isFinishing()) {
				progDialog = new LoadingDialog(GroupInfoActivity.this);
			}
		}
	}

	/**
	 * Does nothing when there is no dialog or it is not showing, so it can run from every callback
	 * and from onPause.
	 */
	private void dissmissProgressDialog() {
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		// Any open progress dialog is closed before the screen pauses.
		dissmissProgressDialog();
		super.onPause();

		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("群组信息");
	}
}
