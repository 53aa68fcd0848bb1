package com.syvovio.smartalbum.owner;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.BaseFragment;
import com.syvovio.smartalbum.MainActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.chat.ChatInterface;
import com.syvovio.smartalbum.chat.ChatMsgEntity;
import com.syvovio.smartalbum.coupon.CouponActivity;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.URLData;
import com.syvovio.smartalbum.fastpass.FastPassActivity;
import com.syvovio.smartalbum.image.PushImageActivity;
import com.syvovio.smartalbum.message.MessageActivity;
import com.syvovio.smartalbum.message.MessageInfo;
import com.syvovio.smartalbum.message.MsgDBHelper;
import com.syvovio.smartalbum.order.GoodListActivity;
import com.syvovio.smartalbum.order.MyOrderActivity;
import com.syvovio.smartalbum.order.MyRefundOrderActivity;
import com.syvovio.smartalbum.order.OrderInterface;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.setting.SettingActivity;
import com.syvovio.smartalbum.setting.UpdateManager;
import com.syvovio.smartalbum.storysquare.JsonResult;
import com.syvovio.smartalbum.storysquare.Story;
import com.syvovio.smartalbum.storysquare.StoryStatusUtils;
import com.syvovio.smartalbum.tools.BitmapUtils;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.user.LoginActivity;
import com.syvovio.smartalbum.user.UserInfoActivity;
import com.syvovio.smartalbum.user.UserUtils;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;

public class OwnerFragment extends BaseFragment implements
		View.OnClickListener, UserUtils.UserLoginListener, StoryStatusUtils.StoryChangeLinstener
{

	private Context mContext;
	private ImageView imgNotify;
	private TextView tvMessageCount;
	private TextView tvNickname;
	private ImageView headPhoto;
	private String mNickname;

	private TextView tvStoryCount;
	private TextView tvCollectCount;

	private TextView tvOrderCount;
	private TextView tvRefundCount;

	private TextView tvCouponCount;

	private UserUtils mUserUtils;
	String TAG = this.getClass().getSimpleName();
	private View HoldView = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private final int LOOK_UP_MSG = 1;
	private final int LOOK_UP_STORY = 2;
	private final int LOOK_UP_ORDER = 3;

	// 刷新头像
	public final static int MSG_REFRESH_HEAD = 1;
	// 刷新昵称
	public final static int MSG_REFRESH_NAME = 2;
	// 刷新故事
	public final static int MSG_REFRESH_STORY = 3;
	// 刷新订单信息和优惠券信息
	public final static int MSG_REFRESH_ORDER = 4;
	// 刷新消息
	public final static int MSG_REFRESH_MESSAGE = 5;
	// 登录
	public final static int MSG_LOGIN = 8;
	// 登出
	public final static int MSG_LOGOUT = 9;

	private int newMsgCount;
	private MsgDBHelper msgDBHelper;
	private SharedPref sharedPref;
	public static OwnerFragmentHandler mHandler;
	private StoryHttpService storyHttpService;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		HoldView = inflater.inflate(R.layout.fragment_owner, null);
		mContext = getActivity();
		mUserUtils = UserUtils.getInstance();
		mHandler = new OwnerFragmentHandler(this);
		storyHttpService = new StoryHttpService();
		msgDBHelper = new MsgDBHelper(mContext);
		sharedPref = new SharedPref(mContext, "preference_msg");

		StoryStatusUtils.getInstance().addStoryHandlerLinstener(this);

		initView();
		setMessageCount();
		setNotify();
		setHead();
		setName();
		setStoryCount();
		setOrderCount();

		return HoldView;
	}

	private void setMessageCount()
	{
		// 获得未读消息条数
		newMsgCount = msgDBHelper.getTotalUnreadCount(UserUtils.getInstance()
				.getUserID());

		if (newMsgCount == 0)
		{
			tvMessageCount.setVisibility(View.INVISIBLE);

		} else if (newMsgCount > 9)
		{
			tvMessageCount.setVisibility(View.VISIBLE);
			tvMessageCount.setText("9+");

		} else
		{
			tvMessageCount.setVisibility(View.VISIBLE);
			tvMessageCount.setText(String.valueOf(newMsgCount));

		}

		refreshMainNotify();
	}

	private void setNotify()
	{
		if (UpdateManager.hasNewVersion())
		{
			imgNotify.setVisibility(View.VISIBLE);
		} else
		{
			imgNotify.setVisibility(View.INVISIBLE);
		}
	}

	private void setHead()
	{
		if (UserUtils.getInstance().isUserLogin())
		{
			Bitmap bm = BitmapUtils
					.GetBitmap(mContext.getFilesDir(), "head.png");
			if (bm != null)
			{
				headPhoto.setImageBitmap(bm);
			} else
			{
				imageLoader.displayImage(mUserUtils.getUserAvatar(), headPhoto,
						new ImageLoadingListener()
						{

							@Override
							public void onLoadingStarted(String imageUri,
									View view)
							{
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason)
							{

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage)
							{
								FileOutputStream fos = null;
								BufferedOutputStream bos = null;
								try
								{
									fos = new FileOutputStream(new File(mContext
											.getFilesDir(), "head.png"));
									bos = new BufferedOutputStream(fos);

									if (loadedImage != null)
									{
										loadedImage.compress(Bitmap.CompressFormat.PNG,
												100, bos);
										bos.flush();
									} else
									{
										headPhoto
												.setImageResource(R.drawable.default_head);
									}
								} catch (IOException e)
								{
									e.printStackTrace();
								} finally
								{
									try
									{
										if (fos != null)
										{
											fos.close();
										}
										if (bos != null)
										{
											bos.close();
										}
									} catch (Exception e)
									{
									}

								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view)
							{
							}
						});

			}
		} else
		{
			headPhoto.setImageResource(R.drawable.default_head);
		}

	}

	private void setName()
	{
		if (UserUtils.getInstance().isUserLogin())
		{
			mNickname = mUserUtils.getUserNickName();
			if (TextUtils.isEmpty(mNickname))
			{
				tvNickname.setText("");
			} else
			{
				tvNickname.setText(mNickname);
			}
		} else
		{
			tvNickname.setText(R.string.userinfo_click_login);
		}
	}

	private void setStoryCount()
	{

		try
		{
			storyHttpService.findStatistics(mContext, UserUtils.getInstance().getUserID(), new TextHttpResponseHandler()
			{

				@Override
				public void onFailure(int status, Header[] headers, String content,
									  Throwable throwable)
				{

				}

				@Override
				public void onSuccess(int status, Header[] headers, String json)
				{
					JsonResult jsonResult = JSONObject.parseObject(json, JsonResult.class);
					if (jsonResult != null && jsonResult.getCode() == 1000)
					{
						if (!TextUtils.isEmpty(jsonResult.getData()))
						{
							try
							{
								org.json.JSONObject jsonObject = new org.json.JSONObject(jsonResult.getData());
								tvStoryCount.setText(jsonObject.getInt("worksNum") + "");
								tvCollectCount.setText(jsonObject.getInt("collectNum") + "");
							} catch (JSONException e)
							{
								e.printStackTrace();
							}

						}
					}

				}
			});
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void setOrderCount()
	{

		OrderInterface.getInstance().getOrderCouponCount(
				new NetInterface.NetListener()
				{

					@Override
					public void onStart()
					{

					}

					@Override
					public void onSignError()
					{
					}

					@Override
					public void onNetError()
					{
					}

					@Override
					public void onMsgReceive(String msg)
					{
						int state = 0;
						String response = "";
						try
						{
							org.json.JSONObject jobj = new org.json.JSONObject(msg);
							state = jobj.getInt("status");
							response = jobj.getString("response");
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						if (state == 1)
						{
							try
							{
								org.json.JSONObject jobj = new org.json.JSONObject(response);
								int order_count = jobj.getInt("order_count");
								int refund_count = jobj.getInt("refund_count");
								int coupon_count = jobj.getInt("voucher_count");

								tvOrderCount.setText(order_count + "");
								tvRefundCount.setText(refund_count + "");
								tvCouponCount.setText(coupon_count + "");
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						}

					}
				});
	}

	private void clearCount()
	{
		tvStoryCount.setText("0");
		tvCollectCount.setText("0");

		tvOrderCount.setText("0");
		tvRefundCount.setText("0");

		tvCouponCount.setText("0");
	}

	/*
	 * 
	 * 检查更新客服消息
	 */

	private void checkCSMsg()
	{
		ChatInterface.getInstance().getChatListWithService(
				URLData.DDMEITU_STORE_ID, ConstData.MSG_HISTORY_MAXDAY, 1,
				new NetInterface.NetListener()
				{

					@Override
					public void onStart()
					{
					}

					@Override
					public void onSignError()
					{
						setMessageCount();
					}

					@Override
					public void onNetError()
					{
						setMessageCount();
					}

					@Override
					public void onMsgReceive(String data)
					{
						int state = 0;
						String response = null;
						try
						{
							JSONObject jobj = JSONObject.parseObject(data);
							state = jobj.getIntValue("status");
							response = jobj.getString("response");
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						if (state == 1)
						{
							try
							{
								String UID = UserUtils.getInstance().getUserID();
								JSONObject jobj = JSONObject
										.parseObject(response);
								JSONArray jar = jobj.getJSONArray("list");
								List<ChatMsgEntity> lists = JSON.parseArray(
										jar.toJSONString(), ChatMsgEntity.class);
								ChatMsgEntity entity = lists.get(0);

								MessageInfo msg = new MessageInfo();
								msg.setType("777");
								msg.setContent(entity.getText());
								msg.setSendTime(
										Long.parseLong(entity.getTimestamp()) * 1000);
								msg.setReaded(0);
								msg.setReceiver(UserUtils.getInstance()
										.getUserID());

								String oldData = sharedPref
										.getString(
												"msg_data",
												"");
								String newData = UID + "_"
										+ entity.getTimestamp();
								Cursor cursor = msgDBHelper.getNewestMsgById(
										UID, "777");
								if (cursor == null || cursor.getCount() == 0)
								{
									msgDBHelper.insert(msg);
								} else
								{
									if (!oldData.equals(newData))
									{
										msgDBHelper.updateClientMsg(UID, msg);

									} else
									{
										msg.setReaded(1);
										msgDBHelper.updateClientMsg(UID, msg);
									}
								}

							} catch (Exception e)
							{
							}
						}
						setMessageCount();
					}

				});

	}

	private void refreshMainNotify()
	{
		// 刷新主界面上的通知
		if (MainActivity.mHandler != null)
		{
			if (!UpdateManager.hasNewVersion() && newMsgCount <= 0)
			{ // 没有新版本，且没有未读消息
				MainActivity.mHandler.sendEmptyMessage(2);
			} else
			{
				MainActivity.mHandler.sendEmptyMessage(1);
			}
		}
	}

	private void initView()
	{

		HoldView.findViewById(R.id.layout_user).setOnClickListener(this);

		HoldView.findViewById(R.id.layout_story).setOnClickListener(this);

		HoldView.findViewById(R.id.layout_collection).setOnClickListener(this);

		HoldView.findViewById(R.id.layout_order).setOnClickListener(this);
		HoldView.findViewById(R.id.layout_refund).setOnClickListener(this);

		HoldView.findViewById(R.id.layout_coupons).setOnClickListener(this);

		HoldView.findViewById(R.id.layout_fastpass).setOnClickListener(this);

		HoldView.findViewById(R.id.layout_tvplay).setOnClickListener(this);
		HoldView.findViewById(R.id.layout_buyalbum).setOnClickListener(this);

		HoldView.findViewById(R.id.layout_top_left).setOnClickListener(this);

		HoldView.findViewById(R.id.layout_top_right).setOnClickListener(this);

		imgNotify = (ImageView) HoldView.findViewById(R.id.img_notify);
		tvMessageCount = (TextView) HoldView.findViewById(R.id.tv_count);
		tvNickname = (TextView) HoldView.findViewById(R.id.tv_nickname);
		headPhoto = (ImageView) HoldView.findViewById(R.id.img_head);

		tvStoryCount = (TextView) HoldView.findViewById(R.id.tv_story_count);
		tvCollectCount = (TextView) HoldView
				.findViewById(R.id.tv_collect_count);

		tvOrderCount = (TextView) HoldView.findViewById(R.id.tv_order_count);
		tvRefundCount = (TextView) HoldView.findViewById(R.id.tv_refund_count);

		tvCouponCount = (TextView) HoldView.findViewById(R.id.tv_coupon_count);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
			// 消息列表
			case R.id.layout_top_right:
				intent = new Intent(mContext, MessageActivity.class);
				// 当从消息中心过来的时候，刷新信息
				startActivityForResult(intent, 1);
				break;


			case R.id.layout_top_left:
				intent = new Intent(mContext, SettingActivity.class);
				startActivity(intent);
				break;

			case R.id.layout_user:
				if (UserUtils.getInstance().isUserLogin())
				{
					intent = new Intent(mContext, UserInfoActivity.class);
				} else
				{
					intent = new Intent(mContext, LoginActivity.class);
					TAG = UserInfoActivity.class.getName();
					UserUtils.getInstance()
							.registerLoginListener(TAG, this);
					intent.putExtra("login_type", TAG);
				}
				startActivity(intent);
				break;

			case R.id.layout_story:
				if (UserUtils.getInstance().isUserLogin())
				{
					intent = new Intent(mContext, MyStoryActivity.class);
					startActivityForResult(intent, 2);
				} else
				{
					intent = new Intent(getActivity(), LoginActivity.class);
					TAG = MyStoryActivity.class.getName();
					UserUtils.getInstance()
							.registerLoginListener(TAG, this);
					intent.putExtra("login_type", TAG);
					startActivity(intent);
				}
				break;

			case R.id.layout_collection:
				if (UserUtils.getInstance().isUserLogin())
				{
					intent = new Intent(mContext, MyCollectionActivity.class);
					startActivityForResult(intent, 2);
				} else
				{
					intent = new Intent(getActivity(), LoginActivity.class);
					TAG = MyCollectionActivity.class.getName();
					UserUtils.getInstance()
							.registerLoginListener(TAG, this);
					intent.putExtra("login_type", TAG);
					startActivity(intent);
				}

				break;

			// 点击订单菜单进入到订单列表
			case R.id.layout_order:
				if (UserUtils.getInstance().isUserLogin())
				{
					intent = new Intent(mContext, MyOrderActivity.class);
					startActivityForResult(intent, 3);
				} else
				{
					intent = new Intent(getActivity(), LoginActivity.class);
					TAG = MyOrderActivity.class.getName();
					UserUtils.getInstance()
							.registerLoginListener(TAG, this);
					intent.putExtra("login_type", TAG);
					startActivity(intent);
				}
				break;
			case R.id.layout_refund:
				if (UserUtils.getInstance().isUserLogin())
				{
					intent = new Intent(mContext, MyRefundOrderActivity.class);
					startActivityForResult(intent, 3);
				} else
				{
					intent = new Intent(getActivity(), LoginActivity.class);
					TAG = MyRefundOrderActivity.class.getName();
					UserUtils.getInstance()
							.registerLoginListener(TAG, this);
					intent.putExtra("login_type", TAG);
					startActivity(intent);
				}
				break;
			case R.id.layout_coupons:
				if (UserUtils.getInstance().isUserLogin())
				{
					intent = new Intent(mContext, CouponActivity.class);
					intent.putExtra("from", "owner");
					startActivity(intent);
				} else
				{
					intent = new Intent(getActivity(), LoginActivity.class);
					TAG = CouponActivity.class.getName();
					UserUtils.getInstance()
							.registerLoginListener(TAG, this);
					intent.putExtra("login_type", TAG);
					startActivity(intent);
				}

				break;
			case R.id.layout_fastpass:
				Intent intent_fp = new Intent(mContext, FastPassActivity.class);
				startActivity(intent_fp);

				break;
			case R.id.layout_tvplay:
				Intent intent_push_image = new Intent(mContext,
						PushImageActivity.class);
				startActivity(intent_push_image);
				break;
			case R.id.layout_buyalbum:
				Intent intent_order = new Intent(mContext,
						GoodListActivity.class);
				startActivity(intent_order);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 1:
				setMessageCount();
				break;
			case 3:
				// 刷新订单数量
				setOrderCount();
				break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLogin()
	{
		checkCSMsg();
		if (TAG.equals(CouponActivity.class.getName()))
		{

			Intent intent = new Intent(mContext, CouponActivity.class);
			intent.putExtra("from", "owner");
			startActivity(intent);

		} else if (TAG.equals(MyStoryActivity.class.getName()))
		{
			// 进入到我的故事
			Intent intent = new Intent(mContext, MyStoryActivity.class);
			startActivityForResult(intent, 2);

		} else if (TAG.equals(MyCollectionActivity.class.getName()))
		{
			// 进入到我收藏的故事
			Intent intent = new Intent(mContext, MyCollectionActivity.class);
			startActivityForResult(intent, 2);
		} else if (TAG.equals(MyOrderActivity.class.getName()))
		{
			Intent intent = new Intent(mContext, MyOrderActivity.class);
			startActivity(intent);
		} else if (TAG.equals(MyRefundOrderActivity.class.getName()))
		{
			Intent intent = new Intent(mContext, MyRefundOrderActivity.class);
			startActivityForResult(intent, 3);
		} else if (TAG.equals(UserInfoActivity.class.getName()))
		{
		}
	}

	@Override
	public void onLogout()
	{
		setMessageCount();
	}

	@Override
	public void onHandlerChange(String storyId, String handler, boolean isActive)
	{
		if (mHandler != null)
		{
			mHandler.sendEmptyMessage(MSG_REFRESH_STORY);
		}
	}

	@Override
	public void onDestroy()
	{
		StoryStatusUtils.getInstance().removeStoryHandlerLinstener(this);
		super.onDestroy();
	}

	@Override
	public void onDelete(String storyId)
	{
		if (mHandler != null)
		{
			mHandler.sendEmptyMessage(MSG_REFRESH_STORY);
		}
	}

	@Override
	public void onUpdate(String storyId, Story story)
	{

	}

	public class OwnerFragmentHandler extends Handler
	{

		WeakReference<OwnerFragment> mFragment;

		OwnerFragmentHandler(OwnerFragment fragment)
		{
			mFragment = new WeakReference<OwnerFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case MSG_REFRESH_HEAD:
					setHead();
					break;
				case MSG_REFRESH_NAME:
					setName();
					break;
				case MSG_REFRESH_STORY:
					setStoryCount();
					break;
				case MSG_REFRESH_ORDER:
					setOrderCount();
					break;
				case MSG_REFRESH_MESSAGE:
					setMessageCount();
					break;
				case MSG_LOGIN:
					setHead();
					setName();
					setStoryCount();
					setOrderCount();
					setMessageCount();
					break;
				case MSG_LOGOUT:
					setHead();
					setName();
					clearCount();
					setMessageCount();
					break;
			}
		}

	}

}
