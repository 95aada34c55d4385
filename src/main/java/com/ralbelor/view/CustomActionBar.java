/*
 * Builds a full-width bar at action bar height from an inflated layout and lets callers toggle its
 * back area, title text, spacer and right-hand info icon. The constructor looks up the child views
 * once, and the other methods only read or change a view's visibility, text, image or click
 * listener. Because no call depends on another, the last call for a given view wins, and the mode
 * setter simply combines the back-button and title-view toggles into presets.
 */
package com.ralbelor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.util.ActivityUtil;

public class CustomActionBar extends LinearLayout {
	private TextView mTitle;
	private View mViewTitle;
	private View mViewBackButton;
	private ImageView mBackButton;
    private View mFakeSpace;
	private ImageView mInfoButton;
	private OnSwitchClickListener mOnSwitchClickListener;
	
	
	public enum Mode {
		TITLE,
		SWITCH,
		CENTER_TITLE
	}
	
	public interface OnSwitchClickListener{
		public void onLeftSwitchClick();
		public void onRightSwitchClick();
	}

	

	public CustomActionBar(Context context) {
		super(context);
		LayoutInflater mInflater = LayoutInflater.from(context);
		// Inflating with this as root attaches the layout and returns this bar itself, so the
		// full-width, action-bar-height params set below apply to the bar.
		View view=mInflater.inflate(R.layout.custom_actionbar, this);
		mViewBackButton=view.findViewById(R.id.action_bar_back_layout);
        mFakeSpace = view.findViewById(R.id.action_bar_back_fake);
		mBackButton=view.findViewById(R.id.action_bar_back);

		mViewTitle=view.findViewById(R.id.action_bar_back_text);
		mTitle=view.findViewById(R.id.action_bar_title);
		mInfoButton =view.findViewById(R.id.action_bar_right_icon);
		
		LayoutParams params=new LayoutParams( LayoutParams.MATCH_PARENT, ActivityUtil.getActionBarHeight(context));
		view.setLayoutParams(params);
	}
	
	/**
	 * TITLE and SWITCH both leave the back container visible and differ only in the back image and
	 * mViewTitle; CENTER_TITLE hides only mViewTitle and leaves the back views as the last call
	 * set them.
	 */
	public void setMode(Mode mode){
		if(mode==Mode.TITLE){
			showBackButton(false);
		    mViewTitle.setVisibility(View.VISIBLE);
		}else if(mode==Mode.SWITCH){
			showBackButton(true);
		    mViewTitle.setVisibility(View.GONE);
		}else if(mode==Mode.CENTER_TITLE){
		    mViewTitle.setVisibility(View.GONE);
		}
				
	}

	public void setTitle(String title){
		if(mTitle!=null){
			mTitle.setVisibility(VISIBLE);
			mTitle.setText(title);
		}
	}
	
	public String getTitle(){
		return mTitle != null ? mTitle.getText().toString() : null;
	}
	
	public void setBackButtonClickListener(OnClickListener onClickListener){
		if(mViewBackButton!=null){
			mViewBackButton.setOnClickListener(onClickListener);
		}
	}

	/**
	 * The container is always made visible, so false hides only the image while the container and
	 * its click listener stay in place.
	 */
	public void showBackButton(boolean isShow){
		if(mViewBackButton!=null){
			mViewBackButton.setVisibility(VISIBLE);
		}
		if(mBackButton!=null){
			mBackButton.setVisibility(isShow ? VISIBLE : GONE);
		}
	}

    public void showBackButton(int imageResId){
        if(mViewBackButton!=null){
            mViewBackButton.setVisibility(VISIBLE);
        }
        if(mBackButton!=null){
            mBackButton.setVisibility(VISIBLE);
            // A zero resource id hides the image instead of setting it; the container still stays
            // visible.
            if(imageResId != 0)
                mBackButton.setImageResource(imageResId);
            else
                mBackButton.setVisibility(GONE);
        }
    }

    public void setFakeSpace(){
        if(mFakeSpace!=null){
            mFakeSpace.setVisibility(VISIBLE);
        }
    }

    public void hideFakeSpace(){
        if(mFakeSpace!=null){
            mFakeSpace.setVisibility(GONE);
        }
    }


	public void enableInfoButton(boolean enable, OnClickListener onInfoClickListener){
		if(enable){
			if(mInfoButton != null){
				mInfoButton.setVisibility(VISIBLE);
				mInfoButton.setOnClickListener(onInfoClickListener);
			}
		}
		else{
			// Disabling also drops the listener, so the hidden icon holds no handler.
			if(mInfoButton != null){
				mInfoButton.setVisibility(GONE);
				mInfoButton.setOnClickListener(null);
			}
		}
				
	}
			
}
