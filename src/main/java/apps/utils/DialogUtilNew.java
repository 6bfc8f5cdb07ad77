/*
 * Builds, configures and shows CustomDialog instances for timed messages, one-button confirmations
 * and warnings, and two-button questions. dp2px turns fixed dp sizes into the heights passed to
 * setDescHeight. Every method shows the dialog before it returns, and the ones that return it
 * leave the caller a handle to it.
 */
package apps.utils;

import android.content.Context;
import android.view.View.OnClickListener;

import cn.selnorex.pedometer.UI.CustomDialog;

import com.prilavik.w03.R;

public class DialogUtilNew {
	public static void displayToast(Context context,String msg,int delay){
		CustomDialog customDialog = new CustomDialog(context);
		customDialog.setMessage(msg);
		customDialog.setCancelable(true);
		customDialog.show();
		// setDelayHide is applied only after show(), with delay passed through unchanged.
		customDialog.setDelayHide(delay);
	}
	
	public static void displayConfirm(Context context, String msg,String confirmText, boolean cancelable,OnClickListener plistener) {
		CustomDialog customDialog = new CustomDialog(context);
		customDialog.setMessage(msg);
		// The fixed 70dp height is scaled by screen density; at density 2.0 it becomes 140.
		customDialog.setDescHeight(dp2px(context, 70));
		customDialog.setCancelable(cancelable);
		customDialog.setPositiveButton(confirmText, plistener);
		customDialog.show();
	}
	
	public static CustomDialog displayWarning(Context context,String title, String msg,String confirmText, boolean cancelable, OnClickListener plistener) {
		CustomDialog customDialog = new CustomDialog(context);
		customDialog.setTitle(title);
		customDialog.setMessage(msg);
		customDialog.setCancelable(cancelable);
		customDialog.setPositiveButton(confirmText, plistener);
		customDialog.show();
		return customDialog;
	}
	
	/**
	 * contentHeight goes to setDescHeight unconverted, so callers must supply it in the same unit
	 * dp2px produces for the other methods.
	 */
	public static CustomDialog displayResizeableQuestion(Context context,String title, String message,int contentHeight,String confirmText,OnClickListener plistener,OnClickListener calistener) {
		CustomDialog customDialog = new CustomDialog(context);
		customDialog.setTitle(title);
		customDialog.setMessage(message);
		customDialog.setDescHeight(contentHeight);
		customDialog.setCancelable(false);
		customDialog.setPositiveButton(confirmText,plistener);
		// The negative button label always comes from R.string.text_cancel, while the positive
		// label is the caller's confirmText.
		customDialog.setNegativeButton(context.getResources().getString(R.string.text_cancel),calistener);
		customDialog.show();
		return customDialog;
	}
	
	public static CustomDialog displayQuestion(Context context, String message,
											 OnClickListener plistener,OnClickListener calistener) {
		CustomDialog customDialog = new CustomDialog(context);
		customDialog.setMessage(message);
		customDialog.setDescHeight(dp2px(context, 60));
		customDialog.setCancelable(false);
		// Both buttons take their labels from string resources, so only the listeners vary between
		// callers.
		customDialog.setPositiveButton(context.getResources().getString(R.string.text_confirm),plistener);
		customDialog.setNegativeButton(context.getResources().getString(R.string.text_cancel),calistener);
		customDialog.show();
		return customDialog;
	}
	
	public static int dp2px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest integer. For
		// example, 25dp at density 1.5 gives 37.5 + 0.5 = 38.0, which becomes 38, and 70dp at 1.33
		// gives 93.6, which becomes 93.
		return (int) (dp * scale + 0.5f);
	}

}
