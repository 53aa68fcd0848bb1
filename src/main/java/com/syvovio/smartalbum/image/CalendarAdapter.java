/*
 * Lays out one month as a 42-cell calendar grid, filling leading cells with the end of the
 * previous month and trailing cells with the start of the next. getCalendar asks CalendarUtil for
 * the month's length, its first weekday and the previous month's length, then setDayNumber fills
 * dayNumber from them. getView and getYearMonthDay map a cell back to year, month and day using
 * the same boundaries. getView also looks that date up in SelectImageActivity.mMonthList, shows
 * the matching thumbnail and records its image index in indexOfImages, which getItem returns, with
 * -1 meaning no image.
 */
package com.syvovio.smartalbum.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.tools.BitmapUtils;
import com.syvovio.smartalbum.tools.CalendarUtil;

public class CalendarAdapter extends BaseAdapter
{
	/**
	 * Holds a cell's views and is stored as the cell's tag so recycled cells skip findViewById.
	 */
	public class ViewHolder{
		public ImageView imgBg;
		public TextView tvDate;
	}
	
	private Context mContext;
	
	private boolean isLeapyear=false;  //是否为闰年
	private int daysOfMonth=0;      //某月的天数
	/**
	 * Weekday of the 1st as returned by CalendarUtil; the value 1 puts a full row of
	 * previous-month days first, and any other value v gives v-1 leading previous-month cells.
	 */
	private int dayOfWeek=0;       //当月第一天是星期几
	private int lastDaysOfMonth=0; //上一个月的总天数
	/**
	 * Day-of-month shown in each of the 42 cells, six rows of seven.
	 */
	private int[] dayNumber = new int[42];  //一个gridview中的日期存入此数组中 
	
	/**
	 * Image index per cell, written only when getView draws a cell whose date matches an entry;
	 * otherwise it stays -1.
	 */
	private int[] indexOfImages = new int[42]; //选择界面图片索引

	private CalendarUtil calendarUtil=new CalendarUtil();
	
	private int curYear = 0;
	private int curMonth = 0;
	
	public CalendarAdapter(Context ctx, int year, int month){
		mContext = ctx;
		
		curYear = year;
		curMonth = month;
		// Must run before any cell is drawn, since getView reads dayNumber and the boundary fields
		// that getCalendar sets.
		getCalendar(year, month);
		
		for (int i = 0; i < indexOfImages.length; i++) {
			indexOfImages[i] = -1;//将该数组的值赋值为-1
		}
	}
	@Override
	public int getCount() {
		// Always 42 cells whatever the month's length, so every month uses six rows.
		return dayNumber.length;
	}

	@Override
	public Integer getItem(int position) {
		return indexOfImages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;//声明此对象可以减少布局加载的次数
		if(convertView == null){
			
			holder = new ViewHolder();
			
			convertView=LayoutInflater.from(mContext).inflate(R.layout.item_calendar, null);//加载布局
			holder.tvDate = (TextView)convertView.findViewById(R.id.tv_interval);
			holder.imgBg = (ImageView)convertView.findViewById(R.id.img_bg);
		
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		
		holder.tvDate.setText(String.valueOf(dayNumber[position]));
		int[] data = new int[3];
		// With dayOfWeek 1 the current month starts at cell 7, otherwise at cell dayOfWeek-1, and
		// it ends daysOfMonth cells later. Month 0 rolls over to December of the previous year and
		// month 13 to January of the next.
		if(dayOfWeek == 1)//当月1号为周日
		{
			if(position < 7)//上个月
			{
				holder.tvDate.setTextColor(mContext.getResources().getColor(R.color.gray_6a)); //上月字体颜色
				data[1] = curMonth - 1;
				if(data[1] == 0)
				{
					data[1] = 12;
					data[0] = curYear - 1;
				}
				else
				{
					data[0] = curYear;
				}
				data[2] = dayNumber[position];
			}
			else if(position < (daysOfMonth+dayOfWeek-1+7))//当前月
			{
				holder.tvDate.setTextColor(mContext.getResources().getColor(R.color.pink_fe));//当月字体颜色
				data[0] = curYear;
				data[1] = curMonth;
				data[2] = dayNumber[position];
				
			}
			else//下个月
			{
				holder.tvDate.setTextColor(mContext.getResources().getColor(R.color.gray_6a)); //下月字体颜色
				data[1] = curMonth + 1;
				if(data[1] == 13)
				{
					data[1] = 1;
					data[0] = curYear + 1;
				}
				else
				{
					data[0] = curYear;
				}
				data[2] = dayNumber[position];
			}
		}
		else
		{
			if(position < dayOfWeek-1)//上个月
			{
				holder.tvDate.setTextColor(mContext.getResources().getColor(R.color.gray_6a)); //上月字体颜色
				data[1] = curMonth - 1;
				if(data[1] == 0)
				{
					data[1] = 12;
					data[0] = curYear - 1;
				}
				else
				{
					data[0] = curYear;
				}
				data[2] = dayNumber[position];
			}
			else if(position < (daysOfMonth+dayOfWeek-1))//当前月
			{
				holder.tvDate.setTextColor(mContext.getResources().getColor(R.color.pink_fe));//当月字体颜色
				data[0] = curYear;
				data[1] = curMonth;
				data[2] = dayNumber[position];
				
			}
			else//下个月
			{
				holder.tvDate.setTextColor(mContext.getResources().getColor(R.color.gray_6a)); //下月字体颜色
				data[1] = curMonth + 1;
				if(data[1] == 13)
				{
					data[1] = 1;
					data[0] = curYear + 1;
				}
				else
				{
					data[0] = curYear;
				}
				data[2] = dayNumber[position];
			}
		}
		
		// The key is year and month concatenated without padding, so 2015 and 3 give "20153", and
		// the day is the unpadded number; entries in mMonthList must use the same form to match.
		String strMonth = String.valueOf(data[0])+String.valueOf(data[1]);
		String strDay = String.valueOf(data[2]);
		int monthCount = SelectImageActivity.mMonthList.size();
		// Scans every month entry; within a matching month the first day equal to strDay wins and
		// ends the inner loop.
		for(int i = 0; i < monthCount ;i++)
		{
			if(SelectImageActivity.mMonthList.get(i).month.equals(strMonth))
			{
				int dayCount = SelectImageActivity.mMonthList.get(i).days.size();
				for(int j = 0; j< dayCount; j++)
				{
					if(SelectImageActivity.mMonthList.get(i).days.get(j).equals(strDay))
					{			//缩率图，最大可能的像素大小
						Bitmap img = BitmapUtils.GetBitmap(SelectImageActivity.mMonthList.get(i).thumbnails.get(j), 10000);
						holder.imgBg.setImageBitmap(img);
						indexOfImages[position] = SelectImageActivity.mMonthList.get(i).indexs.get(j);
						break;
					}
				}
			}
		}
		return convertView;

	}
	
	/**
	 * Returns {year, month, day} for a cell using the same boundaries and rollover as getView but
	 * without touching any view; with curMonth 1, a cell before the month's start gives month 12
	 * of curYear-1.
	 */
	public int[] getYearMonthDay(int position)
	{
		int[] data = new int[3];
		if(dayOfWeek == 1)//当月1号为周日
		{
			if(position < 7)//上个月
			{
				data[1] = curMonth - 1;
				if(data[1] == 0)
				{
					data[1] = 12;
					data[0] = curYear - 1;
				}
				else
				{
					data[0] = curYear;
				}
				data[2] = dayNumber[position];
			}
			else if(position < (daysOfMonth+dayOfWeek-1+7))//当前月
			{
				data[0] = curYear;
				data[1] = curMonth;
				data[2] = dayNumber[position];
				
			}
			else//下个月
			{
				data[1] = curMonth + 1;
				if(data[1] == 13)
				{
					data[1] = 1;
					data[0] = curYear + 1;
				}
				else
				{
					data[0] = curYear;
				}
				data[2] = dayNumber[position];
			}
		}
		else
		{
			if(position < dayOfWeek-1)//上个月
			{
				data[1] = curMonth - 1;
				if(data[1] == 0)
				{
					data[1] = 12;
					data[0] = curYear - 1;
				}
				else
				{
					data[0] = curYear;
				}
				data[2] = dayNumber[position];
			}
			else if(position < (daysOfMonth+dayOfWeek-1))//当前月
			{
				data[0] = curYear;
				data[1] = curMonth;
				data[2] = dayNumber[position];
				
			}
			else//下个月
			{
				data[1] = curMonth + 1;
				if(data[1] == 13)
				{
					data[1] = 1;
					data[0] = curYear + 1;
				}
				else
				{
					data[0] = curYear;
				}
				data[2] = dayNumber[position];
			}
		}
		
		return data;
	}
	/**
	 * 计算某月的天数、第一天的星期数，并填充日期数组
	 */ 
	
	public void getCalendar(int year, int month){ 
	 	isLeapyear= calendarUtil.isLeapYear(year);              //检查当前年份是否为闰年
	 	daysOfMonth= calendarUtil.getDaysOfMonth(isLeapyear, month);  //获取当前月的天数                  
		dayOfWeek=calendarUtil.getWeekdayOfMonth(year, month);        //获取当月第一天的星期数
		lastDaysOfMonth=calendarUtil.getDaysOfMonth(isLeapyear, month-1);  //上个月的天数
	
		// Must follow the four assignments above, because setDayNumber reads daysOfMonth,
		// dayOfWeek and lastDaysOfMonth.
		setDayNumber(year, month);
	} 
	
	
	//将一个月中的每一天的值添加入数组dayNumber中 
	private void setDayNumber(int year, int month){
		// Counts next-month days upward from 1 for the trailing cells.
		int j = 1;
		for(int i=0;i<dayNumber.length;i++){
			if(dayOfWeek==1)//当月1号为周日
			{
				if(i<7)
				{
					// With lastDaysOfMonth 31, cells 0 to 6 get 25 to 31, and cell 7 then gets
					// 7-7+1 = 1.
					dayNumber[i] = lastDaysOfMonth-7+1+i;//上个月
				}
				else if(i<(daysOfMonth+dayOfWeek+7-1))//本月xx号
				{
					dayNumber[i] = i-7+1;
				}
				else // 下个月第xx天
				{
					dayNumber[i] = j;
					j++;
				}
			}
			else
			{
				if(i<(dayOfWeek-1))
				{
					// With dayOfWeek 3 and lastDaysOfMonth 30, cells 0 and 1 get 29 and 30, and
					// cell 2 gets 2-3+2 = 1.
					dayNumber[i] = lastDaysOfMonth-dayOfWeek+i+2;//上个月
				}
				else if(i<(daysOfMonth+dayOfWeek-1))//本月xx号
				{
					dayNumber[i]=i-dayOfWeek+2;
				}
				else // 下个月第xx天
				{
					dayNumber[i] = j;
					j++;
				}
			}
		}
	}
}
