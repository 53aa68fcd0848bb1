/*
 * Hosts two tabs in content_fl, the story editor and a goods list, and switches between them by
 * fragment tag. CF_TAG holds the tag of the tab shown and starts empty, so the first
 * changeFragment call always runs; the "createStory" intent extra picks the opening tab. Fragments
 * restored after recreation are reused by tag instead of being created again. Back, from the
 * button or the key, closes the editor's dialog when on the story tab, asks for confirmation when
 * the story is non-empty, and otherwise finishes. Umeng single sign-on results and analytics are
 * forwarded as well.
 */
package com.syvovio.smartalbum.createstory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseFragmentActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.order.GoodListFragment;
import com.syvovio.smartalbum.tools.SocialShare;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

public class CreateStoryActivity_Backup extends BaseFragmentActivity {

    private Context mContext;

    private RelativeLayout mMusicRL;
    private ImageView mMusicIV;

    private TextView mCreateStoryTV;
    private TextView mServiceOrderTV;

    private ChoiceDialog mChoiceDialog;

    private CreateStoryFragment createStoryFragment;
    private GoodListFragment goodListFragment;
    /**
     * Tag of the tab currently shown; empty until the first switch.
     */
    private String CF_TAG = "";

    private final String STORY_TAG = "CREATE_STORY";
    private final String GOOD_TAG = "GOOD_LIST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_story);

        initView();
        mContext = this;
        // After recreation the fragment manager already holds the restored fragments under their tags.
        Fragment restoredStory = getSupportFragmentManager().findFragmentByTag(STORY_TAG);
        Fragment restoredGood = getSupportFragmentManager().findFragmentByTag(GOOD_TAG);
        // A new fragment is created only when none was restored under its tag.
        createStoryFragment = restoredStory != null ? (CreateStoryFragment) restoredStory : new CreateStoryFragment();
        goodListFragment = restoredGood != null ? (GoodListFragment) restoredGood : new GoodListFragment();

        // Defaults to the story tab when the extra is missing.
        boolean flag = getIntent().getBooleanExtra("createStory", true);
        if (flag) {
            changeFragment(createStoryFragment, STORY_TAG);
        } else {
            changeFragment(goodListFragment, GOOD_TAG);
        }

        initListener();
        SocialShare.initShare(mContext);
    }

    private void initView() {
        mMusicRL = (RelativeLayout) findViewById(R.id.music_rl);
        mMusicIV = (ImageView) findViewById(R.id.music_iv);

        mCreateStoryTV = (TextView) findViewById(R.id.create_story);
        mServiceOrderTV = (TextView) findViewById(R.id.service_order);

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
                // On the goods tab the edit dialog is not checked, but the story's content still
                // decides whether to ask for confirmation.
                if (CF_TAG.equals(STORY_TAG)) {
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

        // Tapping a tab switches to its fragment; changeFragment ignores a tap on the tab already
        // shown.
        mCreateStoryTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeFragment(createStoryFragment, STORY_TAG);
            }
        });

        mServiceOrderTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFragment(goodListFragment, GOOD_TAG);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning false without calling super stops the default back handling whenever a dialog
        // is shown instead.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (CF_TAG.equals(STORY_TAG)) {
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
     * Shows the fragment for the tag and hides the other tab, and does nothing if the tag is
     * already current. The active tab's button is disabled so it cannot be tapped again, and the
     * music row is visible only on the story tab. A fragment is added under its tag the first time
     * and only shown after that, so each tab keeps its state while hidden.
     */
    private void changeFragment(Fragment fragment, String tag) {

        if (!CF_TAG.equals(tag)) {
            if (tag.equals(STORY_TAG)) {
                mCreateStoryTV.setEnabled(false);
                mServiceOrderTV.setEnabled(true);
                mMusicRL.setVisibility(View.VISIBLE);
            } else {
                mCreateStoryTV.setEnabled(true);
                mServiceOrderTV.setEnabled(false);
                mMusicRL.setVisibility(View.GONE);
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Looked up by tag rather than by the passed instance, so a restored fragment is shown
            // instead of adding a duplicate.
            if (fm.findFragmentByTag(tag) == null) {
                ft.add(R.id.content_fl, fragment, tag);
            } else {
                ft.show(fm.findFragmentByTag(tag));
            }
            // The other tab's fragment is hidden if it was added, including one restored after
            // recreation; on a fresh first call none matches and nothing is hidden.
            String otherTag = tag.equals(STORY_TAG) ? GOOD_TAG : STORY_TAG;
            if (fm.findFragmentByTag(otherTag) != null) {
                ft.hide(fm.findFragmentByTag(otherTag));
            }
            ft.commit();

            // Updated after the transaction is committed.
            CF_TAG = tag;
        }
    }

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

        // Forwards social login results to Umeng's handler when the request code has one.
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
