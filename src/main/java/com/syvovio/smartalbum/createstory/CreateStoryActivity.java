/*
 * Hosts the story editor fragment inside content_fl and routes both the top-bar back button and
 * the hardware back key through it. Back first closes the fragment's edit dialog if it is showing.
 * Otherwise it asks for confirmation through a ChoiceDialog when the fragment's story is
 * non-empty, and finishes when the story is empty. The music row forwards taps to the fragment,
 * and setMusicIV switches the music icon. Results from other activities go to the Umeng single
 * sign-on handler for the social sharing set up in onCreate.
 */
package com.syvovio.smartalbum.createstory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvovio.smartalbum.BaseFragmentActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.tools.SocialShare;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

public class CreateStoryActivity extends BaseFragmentActivity {

    private Context mContext;

    private RelativeLayout mMusicRL;
    private ImageView mMusicIV;

    private ChoiceDialog mChoiceDialog;

    private CreateStoryFragment createStoryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_story);

        mContext = this;

        initView();
        initListener();
        SocialShare.initShare(mContext);
    }

    private void initView() {
        mMusicRL = (RelativeLayout) findViewById(R.id.music_rl);
        mMusicIV = (ImageView) findViewById(R.id.music_iv);

        // Confirm finishes the activity; cancel only closes the dialog.
        mChoiceDialog = new ChoiceDialog(this, new ChoiceDialog.ButtonClickListener() {

            @Override
            public void onClick(boolean isConfirm) {
                if (isConfirm == true) {
                    finish();
                } else {
                    mChoiceDialog.dismiss();
                }
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment in content_fl,
        // so a new one is created only when none is found, which keeps a second copy from being
        // stacked.
        createStoryFragment = (CreateStoryFragment) fm.findFragmentById(R.id.content_fl);
        if (createStoryFragment == null) {
            createStoryFragment = new CreateStoryFragment();
            FragmentTransaction ft = fm.beginTransaction();

            // Added into content_fl with no tag only when no fragment was restored there.
            ft.add(R.id.content_fl, createStoryFragment);
            ft.show(createStoryFragment);

            ft.commit();
        }
    }

    private void initListener() {
        mMusicRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (createStoryFragment != null) {
                    createStoryFragment.showMusic();
                }
            }
        });

        findViewById(R.id.layout_top_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same order as the back key in onKeyDown: edit dialog first, then the exit
                // confirmation, then finish.
                if (createStoryFragment.isEditDialogShow()) {
                    createStoryFragment.dialogDissmiss();
                } else {
                    if (null != createStoryFragment.mStory && !createStoryFragment.mStory.isEmpty()) {
                        mChoiceDialog.show();
                        mChoiceDialog.setTitle(R.string.story_exit_notice);
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning false without calling super keeps the default back handling from closing the
        // screen when a dialog is shown instead.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (createStoryFragment.isEditDialogShow()) {
                createStoryFragment.dialogDissmiss();
                return false;
            } else {
                if (null != createStoryFragment.mStory && !createStoryFragment.mStory.isEmpty()) {
                    mChoiceDialog.show();
                    mChoiceDialog.setTitle(R.string.story_exit_notice);
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True shows the in-use music icon and false shows the unused one.
     */
    public void setMusicIV(boolean isUse) {
        if (isUse) {
            mMusicIV.setImageResource(R.drawable.story_music_use);
        } else {
            mMusicIV.setImageResource(R.drawable.story_music_unuse);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        UMSocialService mController = UMServiceFactory.getUMSocialService("com.syvovio.smartalbum");

        // A handler exists only for request codes tied to a social login; other results get only
        // the superclass handling.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's resume and pause to Umeng analytics.
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
