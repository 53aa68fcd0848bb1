/*
 * Lists background-music choices and previews them through one MediaPlayer that the caller passes
 * in. Each row shows one of three states: the "none" entry when the id is empty, a playing row
 * with the animated icon, or a row with a play button, plus a selection mark. Play and stop taps
 * update the items' play flags on the UI thread and then hand the player calls to a new thread.
 * mPlayGen and a lock on the player let only the thread of the newest tap touch the player; an
 * older thread returns without acting.
 */
package com.syvovio.smartalbum.createstory;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

import java.io.IOException;
import java.util.List;

/**
 * 故事背景音乐列表适配器
 *
 */
public class MusicAdapter extends BaseAdapter {
	public final String TAG = getClass().getSimpleName();
	private Context mContext;
	private List<MusicItem> mMusicItems;
	/**
	 * Background threads synchronize on this instance, so it must be non-null before any play or
	 * stop tap.
	 */
	public MediaPlayer mMediaPlayer;
	// Bumped on each play or stop tap; a background player task runs only if it is still the latest.
	private volatile int mPlayGen;

	public MusicAdapter(Context context, List<MusicItem> musicItems, MediaPlayer mediaPlayer) {
		mContext = context;
		mMusicItems = musicItems;
		mMediaPlayer = mediaPlayer;
	}

	@Override
	public int getCount() {
		return mMusicItems == null ? 0 : mMusicItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mMusicItems == null ? null : mMusicItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.item_story_music, null);
			holder.name = (TextView) convertView.findViewById(R.id.name_tv);
			holder.playTV = (TextView) convertView.findViewById(R.id.play_tv);
			holder.playIV = (ImageView) convertView.findViewById(R.id.play_iv);
			holder.playRL = convertView.findViewById(R.id.play_rl);
			holder.selected = (ImageView) convertView.findViewById(R.id.select_iv);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Casts the play icon's background, so the layout has to give play_iv an AnimationDrawable
		// background.
		final AnimationDrawable anim = (AnimationDrawable) holder.playIV.getBackground();
		final MusicItem item = mMusicItems.get(position);
		holder.name.setText(item.getTitle() + " - " + item.getArtist());
		// An empty id marks the "no music" entry, which has no play or stop controls.
		if (TextUtils.isEmpty(item.getId())) {
			holder.name.setText(mContext.getString(R.string.story_music_none));
			holder.playTV.setVisibility(View.GONE);
			holder.playRL.setVisibility(View.GONE);
			holder.playIV.setVisibility(View.GONE);
		} else if (item.isPlay()) {
			holder.playTV.setVisibility(View.GONE);
			holder.playRL.setVisibility(View.VISIBLE);
			holder.playIV.setVisibility(View.VISIBLE);
		} else {
			holder.playTV.setVisibility(View.VISIBLE);
			holder.playRL.setVisibility(View.GONE);
			holder.playIV.setVisibility(View.GONE);
		}
		
		if (item.isSelect()) {
			holder.selected.setVisibility(View.VISIBLE);
		} else {
			holder.selected.setVisibility(View.INVISIBLE);
		}

		// Listeners are set again on every bind so they capture this position's item and
		// animation, not those of a row bound earlier to the same view.
		holder.playTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears every play flag first so at most one row shows as playing.
				for (MusicItem item_v : mMusicItems) {
					item_v.setPlay(false);
				}
				item.setPlay(true);
				anim.start();
				notifyDataSetChanged();
				// Example: two quick taps take gen 5 and then 6 before thread 5 runs; thread 5
				// sees mPlayGen is 6 and returns, so only the newest request resets the player and
				// plays.
				final int gen = ++mPlayGen;
				new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (mMediaPlayer) {
							if (gen != mPlayGen) {
								return;
							}
							try {
								// reset puts the player back to idle so setDataSource is allowed
								// from any prior state; prepare blocks, which is why this work
								// runs off the UI thread.
								mMediaPlayer.reset();
								mMediaPlayer.setDataSource(item.getUrl());
								mMediaPlayer.prepare();
								mMediaPlayer.start();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		});
		holder.playRL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only this item's flag is cleared; the animation stops at once, and the player
				// stops later on the background thread.
				item.setPlay(false);
				notifyDataSetChanged();
				anim.stop();
				final int gen = ++mPlayGen;
				new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (mMediaPlayer) {
							if (gen != mPlayGen) {
								return;
							}
							try {
								mMediaPlayer.stop();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		});
		return convertView;
	}

	class Holder {
		private TextView name;
		private TextView playTV;
		private ImageView playIV;
		private View playRL;
		private ImageView selected;
	}
}
