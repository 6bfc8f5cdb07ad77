package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.shadows.ShadowDialog;

import cn.selnorex.pedometer.service.BluetoothLeService;

/** What the settings tests do on screens: press a dialog's button, keep the watch link up. */
final class ScreenHelp {

    private ScreenHelp() {
    }

    static Button button(View view, CharSequence text) {
        if (view instanceof Button && text.toString().contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = button(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the button with this text in the dialog shown last. */
    static void press(CharSequence text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        Button button = button(dialog.getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
    }

    /**
     * Binds BluetoothLeService and connects it to the bound watch, as MainActivity keeps the link
     * up while the settings screen is open; returns the service the screens share.
     */
    static BluetoothLeService[] bindService(Context context) {
        final BluetoothLeService[] service = new BluetoothLeService[1];
        context.bindService(new Intent(context, BluetoothLeService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((BluetoothLeService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        return service;
    }
}
