/*
 * Builds the radio screen inside a host layout and fills it from one network request. The
 * constructor inflates the layout and looks up the carousel, grid and buttons; RadioStart then
 * starts a RadioNetworkImageTask that reports back through the handler. The handler parses the
 * response into a carousel list and a category list, fills the grid and starts the carousel, so
 * RadioStart must only run after construction has found those views. The search and channel
 * buttons each open their own activity.
 */
package com.zendera.powerbeats.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.adapter.ImageCacheAdapter;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.app.RadioChannelActivity;
import com.zendera.powerbeats.app.RadioSearchActivity;
import com.zendera.powerbeats.app.SpecialActivity;
import com.zendera.powerbeats.bean.RadioMainOneBean;
import com.zendera.powerbeats.thread.RadioNetworkImageTask;
import com.zendera.powerbeats.ui.RadioMainViewPage;

import java.util.List;

/**
 * 
 *@描述：电台功能模块
 */
public class Radio implements View.OnClickListener{
	
	/**主界面的contenxt*/
	private Activity RadioContext;
	/**主界面的linearlayout*/
	private LinearLayout RadioLinear;
	/**电台view*/
	private View RadioView;
	/**轮播图*/
    private ViewPager  viewPager;
    /**控制产品数量*/
    private ViewGroup viewGroup;
    /**对象类*/
    private RadioMainViewPage radioView; 

    private RadioNetworkImageTask radiotask;
    private GridView radio_start_gridview;
    /**搜索和频道*/
    private Button radio_search,radio_channel;
    /**需要引入一个适配器*/
    private ImageCacheAdapter mAdapter;
    
    private List<RadioMainOneBean> focus_list = null;
    private List<RadioMainOneBean> category_list = null;
    
    /**
     * The handler dispatches on msg.arg1, not msg.what; it acts only on MAINCODE and ignores any
     * other value.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			/**
			 * 数据请求回来的消息
			 */
			case RadioNetworkImageTask.MAINCODE:					
				if (radiotask != null) {
					// Both lists are parsed from the same response text, msg.obj.toString(), and
					// differ only in the list key passed.
					focus_list = radiotask.getRadioMainOneBean_Date(msg.obj.toString(),RadioNetworkImageTask.FOCUSLIST);
					category_list = radiotask.getRadioMainOneBean_Date(msg.obj.toString(),RadioNetworkImageTask.CATEGORYLIST);

					/**
					 * 适配器
					 */
					mAdapter = new ImageCacheAdapter(RadioContext,false);
					// The grid's click handler reads category_list by position, so the adapter
					// must hold this same list for the positions to match.
					mAdapter.setData(category_list);
					radio_start_gridview.setAdapter(mAdapter);
					/**
					 * gridView 的点击事件
					 */
					radio_start_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Tapping grid cell 2, for example, opens SpecialActivity with the
							// album_id of category_list element 2.
							RadioContext.startActivity(new Intent(RadioContext,
									SpecialActivity.class).putExtra("album_id",category_list.get(position).getAlbum_id()));
						}
					});	
					/**
					 * 这里增加轮播图
					 */
					radioView = new RadioMainViewPage(viewGroup, viewPager, RadioContext,focus_list);
					// The carousel is built only after focus_list is parsed, so it never starts
					// before data arrives.
					radioView.viewPageStart();
				}
				break;
			
		   }
	     };
	};
    /**
     * @描述: 构造函数
     */
	public Radio(Activity RadioContext, LinearLayout RadioLinear) {
		super();
		this.RadioContext = RadioContext;
		this.RadioLinear = RadioLinear;   
        addView();
	}
	
	/**
	 *    @描述:增加view界面
	 *     @return void
	 */
	private void addView(){
		// Clearing the host first means this view replaces whatever the host showed before,
		// instead of stacking under it.
		RadioLinear.removeAllViews();
		RadioView = CommonM.setView(RadioContext, R.layout.radio_start);
		RadioLinear.addView(RadioView);
	    /**
	     * 设置透明度动画
	     */
	    RadioLinear.setAnimation(AnimationUtils.loadAnimation(RadioContext, R.anim.alpha));  
	    /**
	     * 加载轮播图的对象
	     */
	    viewPager = (ViewPager)RadioView.findViewById(R.id.viewpager);
		viewGroup = (ViewGroup)RadioView.findViewById(R.id.viewgroup);
		/**
		 * 搜索，频道
		 */
		radio_search = (Button)RadioView.findViewById(R.id.radio_search);
		radio_channel = (Button)RadioView.findViewById(R.id.radio_channel);
		// Both buttons share this object's onClick, which tells them apart by view id.
		radio_search.setOnClickListener(this);
		radio_channel.setOnClickListener(this);
		/**
		 * 显示电台gridView控件
		 */
		radio_start_gridview = (GridView) RadioView.findViewById(R.id.radio_start_gridview);

	}
	
    /**
     * 电台数据请求
     * @Title: RadioStart 
     * @return void    返回类型 
     */
    public void RadioStart(){
    	// The ak query parameter is the MD5 digest of a fixed string, sent together with the src
    	// parameter.
    	String Url = CommonURL.MAIN_FUNCTION_URL + "?ak="+
				CommonM.MD5("src=YOUR_APP_SRC:recommendYOUR_APP_SECRET")+"&src=YOUR_APP_SRC";
    	radiotask = new RadioNetworkImageTask(RadioContext, handler, Url, RadioNetworkImageTask.MAINCODE);
		// The task runs asynchronously; its result reaches the screen only through the handler's
		// MAINCODE case.
		radiotask.execute();
    }

    /**
	 * 
	 * 按钮的点击事件
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		  /**
		   * 搜索
		   */
		   case R.id.radio_search:
				RadioContext.startActivity(new Intent(RadioContext,RadioSearchActivity.class));
				break;
		   /**
		    * 频道
		    */
		   case R.id.radio_channel:
			   RadioContext.startActivity(new Intent(RadioContext,RadioChannelActivity.class));
			   break;		
		}
	}
}
