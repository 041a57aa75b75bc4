/*
 * Shows a layout with one button that speaks a fixed sentence through the iFlytek cloud speech
 * synthesizer and then opens CalendarActivity. The constructor builds the view, creates the
 * synthesizer with an init listener and opens the i_user preferences that supply the chosen voice.
 * setParam must run before each startSpeaking so that engine and voice are set. Status and error
 * messages go through showTip, which reuses one Toast on the UI thread.
 */
package com.zendera.powerbeats.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.lyuck.app.CalendarActivity;

public class WeiXi implements OnClickListener {
    private View WeiXinView;
    private Activity WeixinContext;
    private LinearLayout WeixinLinear;

    private Button btn_connect;

    private SpeechSynthesizer mTts;

    /**
     * Voice used when the i_selectvoice preference is absent; it is public and static, so other
     * code can change the default for every instance.
     */
    public static String voicerCloud = "xiaoyan";
    private SharedPreferences mSharedPreferences;
    /**
     * Fixed to cloud and never reassigned here, so setParam always takes its cloud branch.
     */
    private String mEngineType = "cloud";

    @SuppressLint("ShowToast")
    public WeiXi(Activity WeixinContext, LinearLayout WeixinLinear) {
        this.WeixinContext = WeixinContext;
        this.WeixinLinear = WeixinLinear;
        addView();
        // The synthesizer reports readiness asynchronously through mTtsInitListener; a failed init
        // only shows a tip.
        mTts = SpeechSynthesizer.createSynthesizer(WeixinContext, mTtsInitListener);
        mSharedPreferences = WeixinContext.getSharedPreferences("i_user",
                Activity.MODE_PRIVATE);

        // One shared toast; showTip swaps its text, so a new message replaces the one showing
        // instead of queuing behind it.
        mToast = Toast.makeText(WeixinContext, "", Toast.LENGTH_SHORT);
    }

    private void addView() {
        WeixinLinear.removeAllViews();
        WeiXinView = CommonM.setView(WeixinContext, R.layout.weixin_start);
        WeixinLinear.addView(WeiXinView);
        WeixinLinear.setAnimation(AnimationUtils.loadAnimation(WeixinContext,
                R.anim.alpha));
        btn_connect = (Button) WeiXinView.findViewById(R.id.connect_weixin);
        btn_connect.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect_weixin:
                String text = "魔调运动耳机开始语音播放";
                setParam();
                int code = mTts.startSpeaking(text, null);

                // A non-success code from startSpeaking shows the code in a tip; the calendar
                // screen opens either way.
                if (code != ErrorCode.SUCCESS) {
                    showTip("语音合成失败,错误码: " + code);
                }
                WeixinContext.startActivity(new Intent(WeixinContext,
                        CalendarActivity.class));
                break;
        }

    }

    private Toast mToast;

    private void setParam() {
        // Clearing PARAMS first drops parameters set by an earlier call before the engine type and
        // voice are applied.
        mTts.setParameter(SpeechConstant.PARAMS, null);
        if (mEngineType.equals("cloud")) {
            mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
            String voicerUser = mSharedPreferences.getString("i_selectvoice",
                    voicerCloud);
            mTts.setParameter(SpeechConstant.VOICE_NAME, voicerUser);
        }
    }

    /**
     * Posts to the UI thread so it can be called from SDK callbacks as well as from click
     * handlers.
     */
    private void showTip(final String str) {
        WeixinContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mToast.setText(str);
                mToast.show();
            }
        });

    }

    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.e("", "InitListener init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                showTip("初始化失败,错误码：" + code);
            }
        }
    };

    /**
     * Maps playback events to tips; completion shows either the done message or the error's plain
     * description.
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            showTip("开始播放");
        }

        @Override
        public void onSpeakPaused() {
            showTip("暂停播放");
        }

        @Override
        public void onSpeakResumed() {
            showTip("继续播放");
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {
            // 合成进度
            mToast.show();
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            // 播放进度
        }

        @Override
        public void onCompleted(SpeechError error) {
            if (error == null) {
                showTip("播放完成");
            } else if (error != null) {
                showTip(error.getPlainDescription(true));
            }
        }

        @Override
        public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
        }
    };

}
