/*
 * Static helpers that build a CommonDialog through CommonDialog.AlertDlgBuilder, show it at once
 * and return it so the caller can dismiss it later. Overloads that take a message resource id
 * resolve it to a string and delegate to the String overload. The app-specific helpers near the
 * end fill in fixed string resources. Confirm-style dialogs add a negative button with a null
 * listener, so tapping it only closes the dialog through the builder's default auto-close. The
 * service-type dialog reads the stored service type from PersonalPreference, pre-checks that row,
 * and writes a new value back when another row is tapped.
 */
package com.dormeno.client.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dormeno.client.R;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.view.CommonDialog;

public class DialogUtils {
    
    public static Dialog showNoTitleConfirmDialog(Context context, int msgId, int okId,
            View.OnClickListener onclicklistener) {
        return showNoTitleConfirmDialog(context, context.getResources().getString(msgId), okId,
                onclicklistener);
    }
    
    public static Dialog showNoTitleConfirmDialog(Context context, String msg, int okId,
            View.OnClickListener onclicklistener) {
        CommonDialog.AlertDlgBuilder builder = new CommonDialog.AlertDlgBuilder(context);
        // The builder constructor sets the default info title. init(NO_TITLE) runs after it and
        // clears both icon and title, so initHeader hides the header for this variant.
        CommonDialog dialog = builder.init(CommonDialog.AlertDlgBuilder.NO_TITLE)
                .setMessage(msg).setPositiveButton(okId, onclicklistener)
                .setNegativeButton(R.string.cancel, null).create();
        dialog.show();
        return dialog;
    }
    
    public static Dialog showTipDialog(Context context, int titleId, int msgId) {
        return showTipDialog(context, titleId, context.getResources().getString(msgId));
    }

    public static Dialog showTipDialog(Context context, int titleId, String msg) {
        CommonDialog.AlertDlgBuilder builder = new CommonDialog.AlertDlgBuilder(context);
        // setTitle replaces only the title text; a titleId of 0 or less makes the title null, so
        // the title view is hidden. The single confirm button has no listener, so tapping it just
        // closes the dialog.
        CommonDialog dialog = builder.setTitle(titleId).setMessage(msg)
                .setPositiveButton(R.string.confirm, null).create();

        dialog.show();
        return dialog;
    }

    public static Dialog showTipDialog(Context context, int titleId, int msgId,
            View.OnClickListener okListner) {
        CommonDialog.AlertDlgBuilder builder = new CommonDialog.AlertDlgBuilder(context);
        // Same as the overload above, but okListner runs before the builder's auto-close dismisses
        // the dialog.
        CommonDialog dialog = builder.setTitle(titleId)
                .setMessage(context.getResources().getString(msgId))
                .setPositiveButton(R.string.confirm, okListner).create();
        dialog.show();
        return dialog;
    }


    public static Dialog showConfirmDialog(Context context, int titleId, int msgId, int okId,
            View.OnClickListener onclicklistener) {
        return showConfirmDialog(context, titleId, context.getResources().getString(msgId), okId,
                onclicklistener);
    }

    public static Dialog showConfirmDialog(Context context, int titleId, String msg, int okId,
            View.OnClickListener onclicklistener) {
        CommonDialog.AlertDlgBuilder builder = new CommonDialog.AlertDlgBuilder(context);
        CommonDialog dialog = builder.setTitle(titleId).setMessage(msg)
                .setPositiveButton(okId, onclicklistener)
                .setNegativeButton(R.string.cancel, null).create();
        dialog.show();
        return dialog;
    }

    
    public static Dialog showListDialog(Context context, int titleId, int okId,
            View.OnClickListener onclicklistener, int cancelId, ListAdapter listadapter,
            CommonDialog.DlgItemClickListener dlgItemClickListener, int choiceMode,
            boolean autoClose, int... pos) {

        CommonDialog.AlertDlgBuilder builder = new CommonDialog.AlertDlgBuilder(
                context);
        builder.setTitle(titleId);
        // An id of 0 or less leaves that button unset, and initButton then hides it.
        // showServiceTypeDialog passes 0 for both ids to get a list with no buttons.
        if (okId > 0) {
            builder.setPositiveButton(okId, onclicklistener);
        }
        if (cancelId > 0) {
            builder.setNegativeButton(cancelId, null);
        }
        // Each value in pos is marked checked. The marks only show when choiceMode allows
        // checking, e.g. ListView.CHOICE_MODE_SINGLE.
        builder.setListAdapter(listadapter, dlgItemClickListener, choiceMode,
                pos);
        // autoClose governs row taps only; button taps still close the dialog through the
        // builder's own auto-close.
        builder.setItemAutoClose(autoClose);
        CommonDialog commondialog = builder.create();
        commondialog.show();
        return commondialog;
    }


    public static Dialog showCustomViewDialog(Context context, int titleId, int okId,
            View.OnClickListener onclicklistener, int cancelId, View mContentView) {
        CommonDialog.AlertDlgBuilder builder = new CommonDialog.AlertDlgBuilder(context);
        builder.setTitle(titleId);
        // The custom view replaces the message body. If the view already has a parent, create
        // detaches it first, so the same view can be passed again on a later call.
        builder.setView(mContentView);
        if (okId > 0) {
            builder.setPositiveButton(okId, onclicklistener);
        }
        if (cancelId > 0) {
            builder.setNegativeButton(cancelId, null);
        }
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static Dialog showCustomViewDialog(Context context, int titleId, int okId,
            View.OnClickListener onclicklistener, int cancelId, View.OnClickListener onCancelclicklistener, View mContentView) {
        CommonDialog.AlertDlgBuilder builder = new CommonDialog.AlertDlgBuilder(context);
        builder.setTitle(titleId);
        builder.setView(mContentView);
        if (okId > 0) {
            builder.setPositiveButton(okId, onclicklistener);
        }
        if (cancelId > 0) {
            // Unlike the other overload, the cancel button can run onCancelclicklistener before
            // the dialog closes.
            builder.setNegativeButton(cancelId, onCancelclicklistener);
        }
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static Dialog showUpdateSoftwareNetErrorDialog(Context context) {
        return DialogUtils.showTipDialog(context, R.string.appUpdate, R.string.cannotUpdateClient);
    }

    public static Dialog showNoUpdateSoftwareDialog(Context context) {
        return DialogUtils.showTipDialog(context, R.string.appUpdate,
                R.string.noNewVersion);
    }
    
    public static Dialog showExitConfirmDialog(Context context, View.OnClickListener onclicklistener) {
        return DialogUtils.showConfirmDialog(context, R.string.app_name, R.string.quit_desc, R.string.confirm,
                onclicklistener);
    }
    
    public static Dialog showServiceTypeDialog(Context context, String[] serviceTypes, int[]  serviceTypeValues) {
        // The stored service type doubles as the list row index: it is passed both as the row to
        // pre-check and as the listener's current value.
        int current = PersonalPreference.getInstance(context).getServiceType();
        CommonDialog.DlgItemClickListener dlgItemClickListener = new ServiceTypeDialogItemCLickListener(context, serviceTypeValues, current);
        ListAdapter listadapter = new ArrayAdapter<>(context, R.layout.dialog_select_singlechoice, android.R.id.text1, serviceTypes);
        // There are no buttons (both ids are 0) and item auto-close is on, so one tap on an
        // enabled row records the choice and closes the dialog.
        return DialogUtils.showListDialog(context, R.string.app_name, 0, null, 0, listadapter, dlgItemClickListener, ListView.CHOICE_MODE_SINGLE, true, current);
    }
    
    public static Dialog showShoutInfoDeleteConfirmDialog(Context context, View.OnClickListener onclicklistener) {
        return showNoTitleConfirmDialog(context, R.string.dialogShoutInfoDeleteTip, R.string.deletebtText,
                onclicklistener);
    }

    /**
     * Records the last tapped row; position stays -1 until a row is tapped.
     */
    static class DefaultDialogItemCLickListener implements CommonDialog.DlgItemClickListener {
        int position = -1;

        @Override
        public void onItemClick(View view, int position, long id) {
            this.position = position;
        }

    }
    
    static class ServiceTypeDialogItemCLickListener implements CommonDialog.DlgItemClickListener {
        private Context context;
        private int[] serviceTypeValues;
        private int current;

        public ServiceTypeDialogItemCLickListener(Context context, int[] serviceTypeValues, int current) {
            super();
            this.context = context;
            this.serviceTypeValues = serviceTypeValues;
            this.current = current;
        }

        @Override
        public void onItemClick(View view, int position, long id) {
            // Writes only for an in-range row that differs from the current one. With
            // serviceTypeValues of length 3 and current 1, tapping row 2 stores 2, while row 1 or
            // index 3 stores nothing. The stored value is the row position; serviceTypeValues only
            // supplies the upper bound.
            if (position >= 0 && position < serviceTypeValues.length && current != position) {
                PersonalPreference.getInstance(context).setServiceType(position);
            }
        }

    }

}
