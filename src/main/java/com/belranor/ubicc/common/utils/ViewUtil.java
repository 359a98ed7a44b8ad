package com.belranor.ubicc.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.belranor.ubicc.R;

public class ViewUtil {

    /**
     * Shows the fragment in place of the current screen; the back button returns to that screen,
     * which then builds its view, and so loads its data, anew.
     *
     * @param context the activity that holds the screens
     * @param fragment
     * @param args the fragment's arguments, or null
     */
    public static void addFragment(Context context, Fragment fragment, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /**
     * Makes the fragment the screen, dropping every screen added over the current one.
     *
     * @param context the activity that holds the screens
     * @param fragment
     * @param args the fragment's arguments, or null
     */
    public static void replaceFragment(Context context, Fragment fragment, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.container, fragment).commit();
    }

    public static void showOkDialog(Context context, String title, String message,
                                    DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk).show();
    }

    public static void showOkCancelDialog(Context context, String title, String message,
                                          DialogInterface.OnClickListener onOk,
                                          DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onCancel).show();
    }

    /**
     * Shows the phrase that is being sent, in quotes.
     *
     * @param context
     * @param utterance
     */
    public static void showUtternaceToast(Context context, String utterance) {
        Toast.makeText(context, "\"" + utterance + "\"", Toast.LENGTH_SHORT).show();
    }
}
