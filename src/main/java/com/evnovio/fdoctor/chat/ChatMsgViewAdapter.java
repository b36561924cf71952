/*
 * Renders one chat conversation from a list of ChatMessage, using a left layout for incoming
 * messages and a right layout for outgoing ones; getMsgType true means incoming. Each row shows
 * the avatar, an optional send time, and one of three content kinds. The kinds are text with
 * bracketed emoticons turned into ImageSpans, a network image that opens ViewImageActivity, or an
 * audio bubble whose animation follows AudioManager's playing state. Incoming avatars and the
 * profile click use friendInfo, which may arrive later through setFriendInfo. Outgoing avatars use
 * doctorIcon. Tapping an audio bubble starts or stops playback and then redraws every row, so only
 * the playing message animates.
 */
package com.evnovio.fdoctor.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.FriendActivity;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.FriendInfo;
import com.evnovio.fdoctor.model.vo.ChatMessage;
import com.evnovio.fdoctor.sound.AudioManager;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatMsgViewAdapter extends BaseAdapter {
	
    /**
     * The two row types returned by getItemViewType. They stay within the 2 reported by
     * getViewTypeCount, so ListView recycles left rows only as left and right rows only as right.
     */
    public interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();
    
    
    protected AudioManager m_Manager =null;
    protected onPlayListener listener = null;
    private List<ChatMessage> data;
    private String doctorIcon;
    private FriendInfo friendInfo;

    private Context context;

    private LayoutInflater mInflater;

    /********************************************************************
	 * @描述 //类似获取到的某个位置
	 ********************************************************************/
	public int getPosision(ChatMessage msg){
		// Uses ChatMessage.equals through List.indexOf and returns -1 when the message is not in
		// the list.
		return data.indexOf(msg);
	}
    public ChatMsgViewAdapter(Context context, List<ChatMessage> data, FriendInfo friendInfo, String doctorIcon, AudioManager manager, onPlayListener onplayListener) {
        this.context = context;
        this.data = data;
        this.friendInfo = friendInfo;
        this.doctorIcon = doctorIcon;
        mInflater = LayoutInflater.from(context);
        this.m_Manager = manager;
        this.listener = onplayListener;
    }

    /** Hands on the friend that get.user.infomation answered after this adapter was made. */
    public void setFriendInfo(FriendInfo friendInfo) {
        this.friendInfo = friendInfo;
        // Redraws so the visible incoming avatars load the new icon. The avatar click handler
        // reads the field on each click, so it picks up the new friend too.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
    	return data.size();
    }

    @Override
    public Object getItem(int position) {
    	return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {   //根据position位置，返回相应数据来判断该item是哪个type view，返回值用来修改ListView子view的type标记
    	ChatMessage message = data.get(position);
        boolean isComMsg = message.getMsgType();
        return isComMsg?IMsgViewType.IMVT_COM_MSG:IMsgViewType.IMVT_TO_MSG;
    }

    @Override
    public int getViewTypeCount() {  //这个方法返回一个整型值，说明Adapter类支持几种不同类型的item
        return 2;  //因为默认的ListView只会显示屏幕中出现的子view。所以如果要进行Type分类，必须重写getViewTypeCount()和getItemViewType()
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
    	 // The layout is picked from the same flag as getItemViewType, so a recycled convertView
    	 // already has the matching left or right layout.
    	 ChatMessage message = data.get(position);
         boolean isComMsg = message.getMsgType(); 
         final ViewHolder viewHolder; 

         if (convertView == null) { 
             if (isComMsg) { 
                 convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null); 
             } else { 
                 convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null); 
             } 

             convertView.setOnClickListener(new OnClickListener() { 
                 @Override 
                 public void onClick(View v) { 

                 } 
             });
             // The holder is built once per inflated row and stored as its tag. Listeners attached
             // here are shared by every message the row later shows.
             viewHolder = new ViewHolder(); 
             viewHolder.type = message.getType();
             viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime); 
             viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent); 
             viewHolder.icon = (NetworkImageView) convertView.findViewById(R.id.iv_userhead); 
             viewHolder.ivContent = (NetworkImageView) convertView.findViewById(R.id.iv_chatimg);
             viewHolder.isComMsg = isComMsg; 
             viewHolder.lSound = (RelativeLayout) convertView.findViewById(R.id.layout_sound);
             viewHolder.icon.setDefaultImageResId(R.drawable.list_user_pic); 
             viewHolder.icon.setErrorImageResId(R.drawable.list_user_pic);
             // A single shared listener serves every audio bubble. It finds its message through
             // the tag set on each bind below.
             viewHolder.lSound.setOnClickListener(m_OnClickListener); 
             viewHolder.icon.setOnClickListener(new OnClickListener() { 
                 @Override 
                 public void onClick(View v) { 
                	 // isComMsg is captured when the row is inflated. It stays valid because rows
                	 // are only reused within the same view type. usertype 2 opens FriendActivity;
                	 // any other usertype opens FriendInfoActitity. "doctorid" carries the logged-in
                	 // doctor's id and "userid" the friend's id.
                	 if(isComMsg&&friendInfo!=null){
                		 Intent intent = new Intent();
                		 Bundle b = new Bundle();
                		 // The doctor id comes from the "login" preferences at click time, with -1
                		 // if absent.
                		 b.putInt("doctorid", context.getSharedPreferences("login", 0).getInt("userId", -1));
                		 b.putInt("userid", friendInfo.getUserid());
                		 b.putString("portrait", friendInfo.getIcon());
                		 b.putString("realname", friendInfo.getRealName());
                		 b.putString("notename", friendInfo.getNotename());
                		 b.putString("describe", friendInfo.getDescribe());
                		 b.putString("mobile", friendInfo.getMobile());
                		 b.putInt("usertype", friendInfo.getUsertype());
                		 b.putString("hospital", friendInfo.getHospital());
                		 b.putString("department", friendInfo.getDepartment());
                		 intent.putExtras(b);
                		 // The profile screen is chosen by usertype: doctors open FriendActivity,
                		 // and every other usertype opens FriendInfoActitity.
                		 if(friendInfo.getUsertype()==Constants.USER_TYPE_DOCTOR){
                			 intent.setClass(context, FriendActivity.class);
                		 }else{
                			 intent.setClass(context, FriendInfoActitity.class);
                		 }
                		 context.startActivity(intent);
                	 }
                 }
             }); 
             convertView.setTag(viewHolder); 
         } else { 
             viewHolder = (ViewHolder) convertView.getTag(); 
         } 
        
         // The tag is reset on every bind because the row may have been recycled from another
         // message. The audio click reads the message from it.
         viewHolder.lSound.setTag(message);
        // Incoming avatars wait until friendInfo is known. Until then the row keeps whatever image
        // it had, or the default.
        if(isComMsg){
        	if(friendInfo!=null){
        		viewHolder.icon.setImageUrl(friendInfo.getIcon(), HttpManager.imageLoader); 
        	}
        }else{
        	viewHolder.icon.setImageUrl(doctorIcon, HttpManager.imageLoader); 
        }
        // The date text is always filled in; isNeedShowTime only decides whether it is visible.
        viewHolder.tvSendTime.setText(message.getDate()); 
        if(message.isNeedShowTime()){
        	viewHolder.tvSendTime.setVisibility(View.VISIBLE);
        }else{
        	viewHolder.tvSendTime.setVisibility(View.GONE);
        }
        // Each content kind makes its own view visible and hides the other two, so a recycled row
        // does not keep a previous message's content.
        if("image".equals(message.getType())){
        	 // The image URL is stored as the tag for m_OnViewImage, which passes it on as the
        	 // "url" extra.
        	 viewHolder.ivContent.setTag(message.getText()); 
        	 viewHolder.ivContent.setOnClickListener(m_OnViewImage);
             viewHolder.ivContent.setImageUrl(message.getText(), HttpManager.imageLoader); 
             viewHolder.ivContent.setVisibility(View.VISIBLE); 
             viewHolder.tvContent.setVisibility(View.GONE);
             viewHolder.lSound.setVisibility(View.GONE);
        }else if("text".equals(message.getType())){
        	 // Matches a bracketed run of CJK unified ideographs, which is how emoticons are
        	 // written in the text.
        	 String regEx = "\\[[\u4e00-\u9fa5]+\\]";  
             Pattern pattern = Pattern.compile(regEx);
             Matcher matcher = pattern.matcher(message.getText());
             SpannableStringBuilder builder = new SpannableStringBuilder(message.getText());
             while (matcher.find()) {  
                 // The start and end offsets are moved in by one to drop the brackets. A match at
                 // 4..9 looks up characters 5..8. Only a positive id gets an ImageSpan, and the
                 // span covers the brackets too, so unknown names stay as plain text.
                 int id = Expression.getId(message.getText().substring(matcher.start() + 1, matcher.end() - 1));
                 if (id > 0) {
                     builder.setSpan(new ImageSpan(parent.getContext(), id), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                 }
             }
             viewHolder.tvContent.setText(builder); 
             viewHolder.tvContent.setVisibility(View.VISIBLE); 
             viewHolder.ivContent.setVisibility(View.GONE); 
             viewHolder.lSound.setVisibility(View.GONE);
        }else if("audio".equals(message.getType())){
	    	 viewHolder.tvContent.setVisibility(View.GONE);
	         viewHolder.ivContent.setVisibility(View.GONE); 
	         viewHolder.lSound.setVisibility(View.VISIBLE);
	         // The drawable pair depends on direction. Outgoing rows use soud_playing_left and
	         // three_left; incoming rows switch to soud_playing_right and three.
	         int animId = R.drawable.soud_playing_left;
	         int backId = R.drawable.three_left;
	         if(isComMsg){
	        	 animId = R.drawable.soud_playing_right;
	        	 backId = R.drawable.three;
	         }
	         ImageView img = (ImageView)viewHolder.lSound.findViewById(R.id.img_Playing);
			 // The message text serves as the audio key for AudioManager. Only the message being
			 // played gets the looping animation; the others show the still frame.
			 if (m_Manager.isPlaying(message.getText()))
			 {
			    img.setImageResource(animId);
			    ((AnimationDrawable)img.getDrawable()).setOneShot(false);
			    ((AnimationDrawable)img.getDrawable()).start();
			 }else{
				 img.setImageResource(backId);
			 }
        }
		 
        return convertView;
    }
    
	private OnClickListener m_OnViewImage = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String url =  (String) v.getTag();
			v.getContext().startActivity(new Intent(v.getContext(), ViewImageActivity.class).putExtra("url", url));
		}
	};
    
    private OnClickListener m_OnClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// The message comes from the tag set in getView, so it matches the row's current
			// content.
			ChatMessage message = (ChatMessage) v.getTag();
			if("audio".equals(message.getType())){
			 // A second tap on the playing message stops it. A tap on any other audio message
			 // calls play with that message instead.
			 if (m_Manager.isPlaying(message.getText()))
	         {
	                m_Manager.stop();
	         }
	         else
	         {
	                 m_Manager.play(message.getText());
	         }
				// A full redraw is needed because the old playing row must go back to its still
				// frame and the new one must start animating.
				ChatMsgViewAdapter.this.notifyDataSetChanged();
			}
		
		}
    	
    };
    /**
     * Views are looked up once at inflation. isComMsg and type are recorded from the first message
     * that row displayed.
     */
    static class ViewHolder { 
        public NetworkImageView icon; 
        public TextView tvSendTime; 
        public TextView tvContent; 
       
        public NetworkImageView ivContent;
        public RelativeLayout lSound;
        public boolean isComMsg = true; 
        public String type;
    } 
    
    public interface onPlayListener
    {
        public void onPlay(int position);
    }
}
