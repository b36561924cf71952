/*
 * Supplies a chat list with one row per ChatMessage. Messages whose getMsgType() is true use the
 * left layout, and all others use the right layout, so each kind is recycled separately. getView
 * fills a cached ViewHolder. The avatar is found in the member list by user id, or is myIcon for
 * the right-hand rows. Text bodies get bracketed expression tokens drawn as images. Image bodies
 * load from their URL and open a viewer when tapped. Audio bodies show a looping animation while
 * the shared AudioManager reports them playing. Tapping a sound area toggles playback and redraws
 * every row. Tapping a known member's avatar opens one of two profile screens, chosen by the
 * member's user type.
 */
package com.evnovio.fdoctor.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.FriendActivity;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.chat.Expression;
import com.evnovio.fdoctor.chat.FriendInfoActitity;
import com.evnovio.fdoctor.chat.ViewImageActivity;
import com.evnovio.fdoctor.model.FriendInfo;
import com.evnovio.fdoctor.model.GroupMemberRet;
import com.evnovio.fdoctor.model.vo.ChatMessage;
import com.evnovio.fdoctor.sound.AudioManager;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupMsgAdapter extends BaseAdapter {
	
	private static final String TAG = GroupMsgAdapter.class.getSimpleName();
	private Context context;
	private List<ChatMessage> data;
	private LayoutInflater mInflater;
	
	private List<GroupMemberRet> memberList;
	private String myIcon;
	/**
	 * Shared player whose state getView reads and whose playback the sound listener starts or
	 * stops.
	 */
	protected AudioManager m_Manager=null;
	
	public GroupMsgAdapter(Context context, List<ChatMessage> data,
			List<GroupMemberRet> memberList,String myIcon,AudioManager manager) {
		this.context = context;
		this.data = data;
		this.memberList =memberList;
		this.myIcon = myIcon;
		mInflater = LayoutInflater.from(context);
		m_Manager=manager;
	}
	
	/**
	 * Relies on ChatMessage equality, and returns -1 when the message is not in the list.
	 */
	public int getPosision(ChatMessage msg){
		return data.indexOf(msg);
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
		// The row position is used as the id, so ids change whenever messages shift.
		return position;
	}
	
	/**
	 * Values returned by getItemViewType. They must stay within 0 to getViewTypeCount() - 1.
	 */
	public static interface IMsgViewType { 
		int IMVT_COM_MSG = 0; 
		int IMVT_TO_MSG = 1; 
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessage entity = data.get(position);

        if (entity.getMsgType()) {
            return IMsgViewType.IMVT_COM_MSG;
        }else{
            return IMsgViewType.IMVT_TO_MSG;
        }
    }

	@Override
	public int getViewTypeCount() {
		// Must equal the number of IMsgViewType values, or rows could be recycled into the wrong
		// layout.
		return 2;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ChatMessage msg = data.get(position);

		boolean isComMsg = msg.getMsgType(); 
		
		ViewHolder viewHolder;

		// The list only hands back a view of the same view type, so a reused view already has the
		// correct side's layout.
		if (convertView == null) {
			if (isComMsg) { 
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
			} else {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
			}
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
				}
			});
			viewHolder = new ViewHolder();
			viewHolder.type=msg.getType();
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			viewHolder.icon = (NetworkImageView) convertView.findViewById(R.id.iv_userhead);
			viewHolder.ivContent=(NetworkImageView)convertView.findViewById(R.id.iv_chatimg);
			viewHolder.isComMsg = isComMsg;
			viewHolder.lSound = (RelativeLayout)convertView.findViewById(R.id.layout_sound);
			viewHolder.icon.setDefaultImageResId(R.drawable.list_user_pic); 
			viewHolder.icon.setErrorImageResId(R.drawable.list_user_pic);
			
			// One shared listener serves every row. It finds its message through the tag that is
			// reset on each bind.
			viewHolder.lSound.setOnClickListener(m_OnClickListener);
			
			
			if(isComMsg) {
				viewHolder.icon.setTag(getMemberInfoById(msg.getUserId()));
			}else {
				viewHolder.icon.setTag(null);
			}
			
			viewHolder.icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) { 
					// Right-hand rows and senders missing from the member list carry a null tag,
					// so tapping their avatar does nothing.
					if(view.getTag()!=null){
						GroupMemberRet info=(GroupMemberRet)view.getTag();
						
						if(info!=null){
							Intent intent=new Intent();
							Bundle b=new Bundle();
							
							FriendInfo friendInfo=new FriendInfo();
							friendInfo.setUserid(info.getUserid());
							friendInfo.setIcon(info.getIcon());
							friendInfo.setRealName(info.getName());
							
							b.putSerializable("friend", friendInfo);
							
							// The doctor id comes from the "login" preferences and is -1 when
							// absent.
							b.putInt("doctorid", context.getSharedPreferences("login", 0).getInt("userId", -1));
							b.putInt("userid", info.getUserid());
							b.putString("portrait", info.getIcon());
							b.putString("realname", info.getName());
							b.putString("notename", info.getName());
							b.putInt("usertype", info.getUsertype());
							intent.putExtras(b);
							// Doctors open FriendActivity, and every other user type opens
							// FriendInfoActitity.
							if(info.getUsertype()==Constants.USER_TYPE_DOCTOR){
								intent.setClass(context, FriendActivity.class);
							}else{
								intent.setClass(context, FriendInfoActitity.class);
							}
							
							context.startActivity(intent);
						}
					} 
				}
			});
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Refreshed on every bind so that a recycled row toggles the message it now shows.
		viewHolder.lSound.setTag(msg);
		if(isComMsg) {
			GroupMemberRet info=getMemberInfoById(msg.getUserId());
			// a recycled row must open the profile of the member now shown
			viewHolder.icon.setTag(info);
			if(info!=null){
				viewHolder.icon.setImageUrl(info.getIcon(), HttpManager.imageLoader);
			}
		}else {
			viewHolder.icon.setImageUrl(myIcon, HttpManager.imageLoader);
		} 
		
		viewHolder.tvSendTime.setText(msg.getDate());
		// The date is always set, but it is only visible when the message asks for a shown time.
		if(msg.isNeedShowTime()) {
			viewHolder.tvSendTime.setVisibility(View.VISIBLE);
		}
		else {
			viewHolder.tvSendTime.setVisibility(View.GONE);
		}
		if("image".equals(msg.getType())){
			// The URL is stored in the tag for m_OnViewImage, which reads it back when the image
			// is tapped.
			viewHolder.ivContent.setTag(msg.getText());
			viewHolder.ivContent.setOnClickListener(m_OnViewImage);
			viewHolder.ivContent.setImageUrl(msg.getText(), HttpManager.imageLoader);
			viewHolder.ivContent.setVisibility(View.VISIBLE);
			viewHolder.tvContent.setVisibility(View.GONE);
			viewHolder.lSound.setVisibility(View.GONE);
		}else if("text".equals(msg.getType())) { 
			// Matches one or more CJK ideographs (U+4E00–U+9FA5) inside square brackets. For
			// "ok[笑]" the match runs from 2 to 5, and substring(3, 4) yields the inner "笑" that is
			// passed to the lookup.
			String reg = "\\[[\u4E00-\u9FA5]+\\]"; 
			Pattern pat = Pattern.compile(reg);  
			Matcher mat = pat.matcher(msg.getText()); 
			SpannableStringBuilder sb = new SpannableStringBuilder(msg.getText());
			while(mat.find()) 
			{ 
				// Only a positive id is replaced with an image. Other bracketed text stays as
				// plain text.
				int id=Expression.getId(msg.getText().substring(mat.start()+1, mat.end()-1));
				if(id>0){
					// The span covers the brackets too, so the whole token is drawn as the
					// picture.
					ImageSpan span=new ImageSpan(parent.getContext(), id);
					sb.setSpan(span, mat.start(),mat.end(),
			                 Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				} 
			}
			viewHolder.tvContent.setText(sb);
			viewHolder.tvContent.setVisibility(View.VISIBLE);
			viewHolder.ivContent.setVisibility(View.GONE);
			viewHolder.lSound.setVisibility(View.GONE);
		} else if ("audio".equals(msg.getType())){
			viewHolder.tvContent.setVisibility(View.GONE);
			viewHolder.ivContent.setVisibility(View.GONE);
			viewHolder.lSound.setVisibility(View.VISIBLE);
			// Rows where isComMsg is true use the drawables named right, and the others use the
			// ones named left.
			int animId=R.drawable.soud_playing_left;
			int backId=R.drawable.three_left;
			if(isComMsg) {
				animId=R.drawable.soud_playing_right;
				backId=R.drawable.three;
			}
			
			ImageView m_soud=(ImageView)viewHolder.lSound.findViewById(R.id.img_Playing);
			// For audio messages the text is the key the player is checked against.
			if(m_Manager.isPlaying(msg.getText())){
				m_soud.setImageResource(animId);
				
				((AnimationDrawable )m_soud.getDrawable()).setOneShot(false); 
				((AnimationDrawable )m_soud.getDrawable()).start(); 
				
			}else{
				m_soud.setImageResource(backId);
			}
		}

		return convertView;
	}
	
	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvContent;
		public NetworkImageView icon;
		public NetworkImageView ivContent;
		public boolean isComMsg = true;
		public String type;
		public RelativeLayout lSound;
		
	}
	
	/**
	 * Linear search that returns the first member with a matching id. It returns null when the
	 * list is null, empty or has no match.
	 */
	private GroupMemberRet getMemberInfoById(int userid){ 
		if(memberList != null && memberList .size()>0){
			Iterator<GroupMemberRet> iter= memberList .iterator();
			while(iter.hasNext()) {
				GroupMemberRet info=iter.next();
				if(info.getUserid()==userid){
					return info;
				} 
			} 
		}
		return null;
	}
	
	private View.OnClickListener m_OnViewImage = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String url=(String)v.getTag();
			// The viewer receives the image address under the "url" extra.
			v.getContext().startActivity(new Intent(v.getContext(),ViewImageActivity.class).putExtra("url",url));
		
		}
	};
	
	/**
	 * Replaces the list reference instead of copying it, then redraws the rows.
	 */
	public void notifyData(List<ChatMessage> data){
		this.data=data;
		this.notifyDataSetChanged();
	}
	
	
	private View.OnClickListener m_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ChatMessage message=(ChatMessage)v.getTag();
			// Only audio messages react. A message that is playing is stopped, and any other is
			// played.
			if("audio".equals(message.getType()))
			{ 
				if(m_Manager.isPlaying(message.getText()))
					m_Manager.stop();
				else
					m_Manager.play(message.getText());
				
				// Redraws every row, so the previously playing row drops its animation and the
				// tapped row shows the new state.
				notifyDataSetChanged();
				
			}
		}
	};
}
