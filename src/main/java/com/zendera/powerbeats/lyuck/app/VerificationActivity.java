/*
 * Sends a request to join the chat group given by the intent extras, using the typed text as the
 * reason. The send button trims that text and, on a worker thread, calls applyJoinToGroup. It then
 * loads the group from the server and saves or updates an InviteMessage row in the database named
 * by MyGroupChangeListener.DATABASE_NAME, matched on group id and applying uid. Results reach the
 * UI thread: success closes the screen, while an EaseMobException keeps it open with a failure
 * toast. onCreate also installs a process-wide uncaught-exception handler that opens a mail
 * composer with a report.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.bean.InviteMessage;
import com.zendera.powerbeats.lyuck.listener.MyGroupChangeListener;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;
import com.zendera.powerbeats.util.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 功能页面描述： 申请验证信息 也是申请进入群页面.
 */
public class VerificationActivity extends Activity {

    /**
     * Holds the reason text sent with the join request.
     */
    private EditText et_verification_info; //申请验证信息
    private LoadingDialog progDialog;

    private String group_id;
    private String group_name;
    private TextView group_verification_title; // 组件标题
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_verification);

        // group_id picks the group both for the join request and for the saved record.
        group_id = getIntent().getStringExtra("group_id");
        group_name = getIntent().getStringExtra("group_name");

        Log.d("GROUP_ID", group_id);
        Log.d("GROUP_NAME",group_name);

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                final Writer result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                ex.printStackTrace(printWriter);
                String versionCode = Build.VERSION.SDK_INT+"\n";//版本号
                String model = Build.MODEL + "\n";
                String errorInfo = result.toString();

                Log.d("----[ERROR]----","----" + result.toString());

                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                String uriString = "mailto:bugs@app.example";
                sendIntent.setData(Uri.parse(uriString));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
                sendIntent.putExtra(Intent.EXTRA_TEXT,"Version code is " + versionCode + "Model is " + model + errorInfo);
                try {
                    // The finally block hands the exception to the handler kept in
                    // PowerbeatsApplication even if startActivity throws.
                    startActivity(sendIntent);
                } finally {
                    // 交给系统原来的处理器结束进程
                    if (PowerbeatsApplication.defaultHandler != null)
                        PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
                }
            }
        });

        addWidget();
    }

    /**
     * Needs the layout from setContentView; the title view is only looked up here.
     */
    private void addWidget() {
            group_verification_title = (TextView) findViewById(R.id.group_verification_title);
            et_verification_info = (EditText) findViewById(R.id.et_verification_info);// 用户申请信息
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear: //清除输入的申请信息
                et_verification_info.setText("");
                break;
            case R.id.group_verification_send: // 发送验证
            //按钮相应请求加入群组
            showProgressDialog("");
            // The trimmed text, possibly empty, becomes the reason sent to the server and stored
            // in the record.
            final String info = et_verification_info.getText().toString().trim();// 申请信息
            if(info  == null) {
                Toast.makeText(getApplicationContext(),R.string.verification_send_fail,Toast.LENGTH_SHORT).show();
            } else {
               // The join request and the database work block, so they run off the UI thread.
               new Thread(new Runnable() {
                   @Override
                   public void run() {
                       try {
                           // An EaseMobException here skips the local record and goes straight to
                           // the failure toast.
                           EMGroupManager.getInstance().applyJoinToGroup(group_id,info);
                           // 保存发送的群
                           DbUtils db = DbUtils.create(PowerbeatsApplication.getInstance().getApplicationContext(),MyGroupChangeListener.DATABASE_NAME);
                           SharedPreferences sp = PowerbeatsApplication.getInstance().getApplicationContext().getSharedPreferences("i_user", Context.MODE_PRIVATE);
                           EMGroup group = EMGroupManager.getInstance().getGroupFromServer(group_id);
                           // 验证列表是否已有该数据
                           InviteMessage inviteMessage = null;
                           try {
                               // Finds an existing row for this group and applying uid, so a
                               // repeated application updates that row instead of adding another;
                               // a DbException counts as no row.
                               inviteMessage = db.findFirst(Selector.from(InviteMessage.class).where("groupid", "=", group.getGroupId())
                                       .and("applyer", "=", sp.getString("i_uid", "")));
                           } catch (DbException e) {
                               e.printStackTrace();
                           }
                           if(inviteMessage == null) {
                               inviteMessage = new InviteMessage();
                           }
                           inviteMessage.setUid(EMChatManager.getInstance().getCurrentUser());
                           inviteMessage.setGroupId(group.getGroupId());
                           inviteMessage.setApplyer(sp.getString("i_uid", ""));
                           inviteMessage.setTitle(getString(R.string.verification_shengqing_jiaru)+group.getGroupName());
                           // Example: a group named "Runners" with 12 affiliations and 200 max
                           // users gives "Runners(12/200)".
                           inviteMessage.setMessage(group.getGroupName() + "(" + group.getAffiliationsCount() + "/" + group.getMaxUsers() + ")");
                           inviteMessage.setReason(info);
                           inviteMessage.setStatus(0);
                           try {
                               // A save failure is only logged; the success toast and finish still
                               // follow.
                               db.saveOrUpdate(inviteMessage);
                               LyuckDebug.showLog("Success to save information!");
                           } catch (DbException e) {
                               LyuckDebug.showLog("Failed to save information!");
                               e.printStackTrace();
                           }
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   // Runs on the UI thread: close the dialog, confirm the request
                                   // was sent, and leave the screen.
                                   dissmissProgressDialog();
                                   Toast.makeText(getApplicationContext(), R.string.verification_please_affirm, Toast.LENGTH_SHORT).show();
                                   finish();
                               }
                           });
                       } catch (EaseMobException e) {
                           e.printStackTrace();
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   dissmissProgressDialog();
                                   Toast.makeText(getApplicationContext(), R.string.verification_send_fail, Toast.LENGTH_SHORT).show();
                               }
                           });
                       }

                   }
               }).start();
            }
                break;
            case R.id.group_verification_back:// 退出界面
                finish();//结束当前界面
                break;

        }
    }

    /**
     * Creates the LoadingDialog only once and not while finishing.
     */
    private void showProgressDialog(String message) {
        if (progDialog == null && !VerificationActivity.this.isFinishing()) {
            progDialog = new LoadingDialog(this);
        }
    }

    /**
     * Does nothing when no dialog exists or it is not showing.
     */
    private void dissmissProgressDialog() {
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Analytics page timer started here is ended by onPageEnd in onPause.
        MobclickAgent.onPageStart("申请进入群组"); //统计页面
        MobclickAgent.onEvent(this, "申请进入群组");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("申请进入群组");
    }
}
