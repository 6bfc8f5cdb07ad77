/*
 * Adapter that fills a list with one row per reminder. The caller passes the reminder list, two
 * click listeners and a mode flag. getView reuses each row's looked-up child views through a
 * Holder stored in the row's tag. The flag picks either normal mode (on/off toggle) or delete mode
 * (arrow plus delete button). Buttons get the row's RemindNotesData as their tag, so the shared
 * listeners can tell which reminder was clicked, and the row shows an icon, a zero-padded "HH:MM"
 * time and a day list.
 */
package cn.selnorex.pedometer.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.selnorex.pedometer.model.RemindNotesData;

import com.prilavik.w03.R;

import java.util.ArrayList;
import java.util.List;

public class RemindNotesAdapter extends BaseAdapter {

   private static final String TAG = "RemindNotesAdapter";
   private Context context;
   private List<RemindNotesData> mRemindNotesDataList = new ArrayList<RemindNotesData>();
   /**
    * Holds only the row most recently bound in getView; each call overwrites it.
    */
   private Holder holder = null;
   private LayoutInflater inflater;
   private boolean showDelButton = false;
   private OnClickListener delItemClicked;
   private OnClickListener itemToggleButtonClicked;

   static class Holder {
      ImageButton imagebutton_del;
      Button btn_del;
      ImageView imageview_pic;
      ToggleButton togglebutton;
      ImageView imageview_next;
      TextView textview_remind_time;
      TextView textview_remind_week;
      ImageButton ib_del_item;
   }

   public RemindNotesAdapter(Context context, List<RemindNotesData> remindNotesDataList, OnClickListener delItemClicked, OnClickListener itemToggleButtonClicked, boolean showDelButton) {
      this.context = context;
      // Keeps the caller's list reference, so later edits to that list show up in getCount and
      // getView.
      this.mRemindNotesDataList = remindNotesDataList;
      this.inflater = LayoutInflater.from(context);
      this.showDelButton = showDelButton;
      this.delItemClicked = delItemClicked;
      this.itemToggleButtonClicked = itemToggleButtonClicked;
   }

   /**
    * Only stores the flag; rows change when the list redraws, for example after
    * notifyDataSetChanged.
    */
   public void setRemindNotesAdapterDelButton(boolean showDelButton) {
      this.showDelButton = showDelButton;
   }

   /**
    * Same as the flag setter: a new list shows only after the list view redraws.
    */
   public void setRemindNotesDataList(List<RemindNotesData> remindNotesDataList) {
      this.mRemindNotesDataList = remindNotesDataList;
   }

   @Override
   public int getCount() {
      // A null list counts as empty, so nothing is drawn.
      return mRemindNotesDataList != null ? mRemindNotesDataList.size() : 0;
   }

   @Override
   public Object getItem(int position) {
      // Returns null for a null or empty list; on a non-empty list an out-of-range position fails
      // in List.get.
      return (mRemindNotesDataList != null && mRemindNotesDataList.size() > 0) ? mRemindNotesDataList.get(position) : null;
   }

   @Override
   public long getItemId(int position) {
      // Uses the reminder's remind_id as the row id, or 0 when there is no data.
      return mRemindNotesDataList != null && mRemindNotesDataList.size() != 0 ? mRemindNotesDataList.get(position).remind_id : 0;
   }

   @SuppressWarnings({"static-access", "deprecation"})
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

      RemindNotesData mData = (RemindNotesData) this.getItem(position);

      if (convertView == null) {
         // Inflates without a parent, so the list later attaches the row itself.
         convertView = inflater.inflate(R.layout.remind_notes_item_view, null);

         holder = new Holder();
         holder.imagebutton_del = (ImageButton) convertView.findViewById(R.id.imagebutton_del);
         holder.imageview_pic = (ImageView) convertView.findViewById(R.id.imageview_pic);
         holder.togglebutton = (ToggleButton) convertView.findViewById(R.id.togglebutton);
         holder.imageview_next = (ImageView) convertView.findViewById(R.id.imageview_next);
         holder.textview_remind_time = (TextView) convertView.findViewById(R.id.textview_remind_time);
         holder.textview_remind_week = (TextView) convertView.findViewById(R.id.textview_remind_week);
         holder.btn_del = (Button) convertView.findViewById(R.id.btn_del);
         holder.ib_del_item = (ImageButton) convertView.findViewById(R.id.ib_del_remind_item);

         // Caching the holder lets recycled rows skip the findViewById lookups.
         convertView.setTag(holder);
      } else {
         holder = (Holder) convertView.getTag();
      }

      // Both branches set every control's visibility, because a recycled row may still show the
      // other mode.
      if (showDelButton == false) {
         holder.btn_del.setVisibility(Button.GONE);
         holder.imagebutton_del.setVisibility(Button.GONE);
         holder.togglebutton.setVisibility(ToggleButton.VISIBLE);
         holder.imageview_next.setVisibility(ImageView.GONE);
         holder.ib_del_item.setVisibility(ImageButton.GONE);
      } else {
         // In delete mode btn_del and imagebutton_del stay hidden; only ib_del_item and the arrow
         // appear.
         holder.btn_del.setVisibility(Button.GONE);
         holder.imagebutton_del.setImageResource(R.drawable.btn_del_on);
         holder.imagebutton_del.setVisibility(ImageButton.GONE);
         holder.togglebutton.setVisibility(ToggleButton.GONE);
         holder.imageview_next.setVisibility(ImageView.VISIBLE);
         holder.ib_del_item.setVisibility(ImageButton.VISIBLE);
      }

      if (mData != null) {
         // Each button carries its reminder as its tag, so the listener can read it back with
         // getTag.
         holder.imagebutton_del.setTag(mData);
         holder.imagebutton_del.setOnClickListener(delItemClicked);
         holder.togglebutton.setTag(mData);
         holder.togglebutton.setOnClickListener(itemToggleButtonClicked);

         holder.ib_del_item.setTag(mData);
         holder.ib_del_item.setOnClickListener(delItemClicked);

         // Types 1 to 5 each have their own icon; any other value gets the custom-reminder icon.
         if (mData.remind_type == 1) {
            holder.imageview_pic.setImageResource(R.drawable.remind_item_sport);
         } else if (mData.remind_type == 2) {
            holder.imageview_pic.setImageResource(R.drawable.remind_item_sleep);
         } else if (mData.remind_type == 3) {
            holder.imageview_pic.setImageResource(R.drawable.remind_item_eat);
         } else if (mData.remind_type == 4) {
            holder.imageview_pic.setImageResource(R.drawable.remind_item_medicine);
         } else if (mData.remind_type == 5) {
            holder.imageview_pic.setImageResource(R.drawable.remind_item_wakeup);
         } else {
            holder.imageview_pic.setImageResource(R.drawable.remind_item_defined);
         }

         String strTime;
         // Pads hours and minutes from 0 to 9 with a leading zero: 7 and 5 give "07:05", while 13
         // and 30 give "13:30".
         strTime = (mData.remind_time_hours >= 0 && mData.remind_time_hours < 10) ? ("0" + mData.remind_time_hours) : ("" + mData.remind_time_hours);
         strTime += (mData.remind_time_minutes >= 0 && mData.remind_time_minutes < 10) ? (":0" + mData.remind_time_minutes) : (":" + mData.remind_time_minutes);

         holder.textview_remind_time.setText(strTime);

         // Days are checked from Monday to Sunday, and every day except Monday is added with a
         // leading ", ". For example "0000011" gives "Monday, Tuesday", and "0000010" gives ",
         // Tuesday". The block below strips such a stray leading or trailing comma.
         StringBuffer strWeek = new StringBuffer();
         // remind_week holds one flag per day: index 6 is Monday, index 0 is Sunday
         if (mData.remind_week != null && mData.remind_week.trim().length() >= 7) {
            // All seven flags set are shown as a single "every day" label instead of seven names.
            if (mData.remind_week.trim().equals("1111111")) {
               strWeek.append(context.getString(R.string.every_day));
            } else {
               if (mData.remind_week.trim().substring(6, 7).equals("1")) {
                  strWeek.append(context.getString(R.string.monday));
               }
               if (mData.remind_week.trim().substring(5, 6).equals("1")) {
                  strWeek.append(", " + context.getString(R.string.tuesday));
               }
               if (mData.remind_week.trim().substring(4, 5).equals("1")) {
                  strWeek.append(", " + context.getString(R.string.wednesday));
               }
               if (mData.remind_week.trim().substring(3, 4).equals("1")) {
                  strWeek.append(", " + context.getString(R.string.thursday));
               }
               if (mData.remind_week.trim().substring(2, 3).equals("1")) {
                  strWeek.append(", " + context.getString(R.string.friday));
               }
               if (mData.remind_week.trim().substring(1, 2).equals("1")) {
                  strWeek.append(", " + context.getString(R.string.saturday));
               }
               if (mData.remind_week.trim().substring(0, 1).equals("1")) {
                  strWeek.append(", " + context.getString(R.string.sunday));
               }
            }
            String remindWeek = strWeek.toString().trim();
            String startWeek = remindWeek.length() > 0 ? remindWeek.substring(0, 1) : "";
            String endWeek = remindWeek.length() > 0 ? remindWeek.substring(remindWeek.length() - 1, remindWeek.length()) : "";

            String showWeek;
            // A leading comma is cut through its first occurrence and a trailing one from its
            // last. For ", Tuesday" this leaves " Tuesday".
            if (startWeek.equals(",") && endWeek.equals(",")) {
               int firstDayIndex = remindWeek.trim().indexOf(",");
               int lastDayIndex = remindWeek.trim().lastIndexOf(",");
               showWeek = remindWeek.substring(firstDayIndex + 1, lastDayIndex);
            } else if (startWeek.equals(",") && !endWeek.equals(",")) {
               int firstDayIndex = remindWeek.trim().indexOf(",");
               showWeek = remindWeek.substring(firstDayIndex + 1, remindWeek.length());
            } else if (!startWeek.equals(",") && endWeek.equals(",")) {
               int lastDayIndex = remindWeek.trim().lastIndexOf(",");
               showWeek = remindWeek.substring(0, lastDayIndex);
            } else {
               showWeek = remindWeek;
            }

            holder.textview_remind_week.setText(showWeek);

         }
         // The toggle is set both ways because a recycled row keeps its previous checked state.
         if (mData.remind_set_ok == 1) {
            holder.togglebutton.setChecked(true);
         } else {
            holder.togglebutton.setChecked(false);
         }
      }
      return convertView;
   }
}
