/*
 * A Dialog subclass plus a builder that inflates R.layout.alertdialog and fills its header, body
 * and button areas from values gathered by chained setters. AlertDlgBuilder.create() builds a
 * fresh CommonDialog, then runs initHeader, initBody and initButton in that order against the
 * inflated views. It keeps that dialog so button and list-row clicks can dismiss it, which means
 * every setter has to be called before create(). The dialog sizes its window to the shorter screen
 * side on start and keeps a static count of started dialogs. It handles the back key through its
 * own cancelable flag, while button clicks go through the builder's onClick, which runs the
 * caller's listener and then dismisses when autoClose is on.
 */
package com.dormeno.client.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeno.client.R;

public class CommonDialog extends Dialog {
    
    /**
     * Read only by onKeyDown. setCancelable below stores into this field and does not pass the
     * flag to Dialog, so the flag governs the back key handled here.
     */
    private boolean cancelable = true;
    private WindowFocusListener windowFoucusListener;

    protected CommonDialog(Context context) {
        super(context);
    }

    /**
     * layoutResID is the content layout id. The no-title feature has to be requested before
     * setContentView, or the window rejects it.
     */
    protected CommonDialog(Context context, int layoutResID) {
        super(context, R.style.AlertDlgStyle);
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResID);
    }

    /**
     * Touches outside the dialog cancel it; the cancelable field is not consulted for them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置窗口动画
        getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        setCanceledOnTouchOutside(true);
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the first event of a held key acts. The key is consumed
        // even when cancel is turned off, so back never falls through to the platform dialog
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (cancelable)
                cancel();
            handled = true;
        }
        return handled;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    protected void onStart() {
        super.onStart();
        Display display = ((WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // The width is the shorter screen side, so a 1920x1080 landscape display gives a
        // 1080-pixel-wide dialog, the same as in portrait; the height wraps the content.
        getWindow().setLayout(Math.min(width, height), ViewGroup.LayoutParams.WRAP_CONTENT);
        // count rises on each start and falls in onStop, so it holds the number of CommonDialogs
        // started and not yet stopped, shared across all instances.
        count++;
    }

    protected void onStop() {
        count--;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // When a focus listener is set, it hears the change before the platform handles it.
        if (windowFoucusListener != null) {
            windowFoucusListener.onWindowFoucs(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public static int count = 0;

    public interface WindowFocusListener {
        public void onWindowFoucs(boolean hasFoucus);
    }

    @Override
    public void setCancelable(boolean flag) {
        this.cancelable = flag;

    }

    public static interface DlgItemClickListener {
        void onItemClick(View view, int position, long id);
    }

    /**
     * Collects title, icon, message or custom view, and button texts and listeners, then builds
     * the dialog. It is also the click listener for both buttons, so it stays tied to the last
     * dialog create() returned.
     */
    public static class AlertDlgBuilder implements View.OnClickListener {

        private View.OnClickListener okbutListener;
        private View.OnClickListener cancelbutListener;
        private int okbutTextId; // 默认的确定按钮的文本显示ID
        private String okbutTextString; // 默认的确定按钮的文本显示内容
        private int cancelbutTextId; // 默认的取消按钮的文本显示ID
        private String cancelbutTextString; // 默认的取消按钮的文本显示内容
        private String message;// 默认的对话框显示信息
        private int icon;
        private String title;
        private View content;
        private CommonDialog alertDialog;

        /**
         * 自动关闭
         */
        private boolean autoClose = true;

        /**
         * 子项点击时是否关闭对话框，默认为false
         */
        private boolean itemAutoClose;
        private ViewGroup titleVG;
        private ViewGroup bodyVG;
        private ViewGroup buttonVG;
        private Button okbut;
        private Button cancelbut;
        private TextView titleTextView;
        private TextView contentTextView;
        private Context context;
        private int viewLayout;
        /**
         * Built by setListAdapter and handed to setView, so the list becomes the custom body.
         */
        ListView listview;
        
        
        /**
         * Title presets for init. NO_TITLE clears icon and title, so initHeader hides the whole
         * header. The others set a title string resource, and SELECT_TITLE and ERROR_TITLE also
         * set an icon.
         */
        public static final int NO_TITLE = 0;
        public static final int DEFAULT_TITLE = 1;
        public static final int SELECT_TITLE = 2;
        public static final int ERROR_TITLE = 3;


        public AlertDlgBuilder(Context context) {
            this.context = context;
            // Every builder starts with the DEFAULT_TITLE preset; later setTitle or init calls
            // overwrite it.
            init(DEFAULT_TITLE);
        }

        public AlertDlgBuilder init(int titleType) {
            // An unknown titleType matches no case and leaves the current icon and title
            // unchanged.
            switch (titleType) {
            case NO_TITLE:
                setIcon(0);
                setTitle(null);
                break;
            case DEFAULT_TITLE:
                setIcon(0);
                setTitle(R.string.dialogInfoTitle);
                break;
            case SELECT_TITLE:
                setIcon(R.drawable.dialog_select_icon);
                setTitle(R.string.dialogAlertTitle);
                break;
            case ERROR_TITLE:
                setIcon(R.drawable.dialog_err_icon);
                setTitle(R.string.dialogErrorTitle);
                break;
            }
            return this;
        }
        
        /**
         * 设置标题以及前缀显示图
         */
        public AlertDlgBuilder setTitleAndIcon(int titleId, int icon) {
            setTitle(titleId);
            setIcon(icon);
            return this;
        }

        /**
         * 设置标题以及前缀显示图
         */
        public AlertDlgBuilder setTitleAndIcon(String title, int icon) {
            setTitle(title);
            setIcon(icon);
            return this;
        }

        /**
         * 显示自定义布局
         */
        public AlertDlgBuilder setView(View content) {
            this.content = content;
            return this;
        }

        /**
         * 显示自定义布局
         * 
         * @param layoutId
         *            布局ID 传入Layout ID
         */
        public AlertDlgBuilder setView(int layoutId) {
            this.viewLayout = layoutId;
            return this;
        }

        /**
         * 设置Dialog的标题
         */
        public AlertDlgBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 设置Dialog的标题
         */
        public AlertDlgBuilder setTitle(int titleId) {
            String title = null;
            // A titleId of 0 or less gives a null title, which initHeader hides.
            if (titleId > 0) {
                title = context.getResources().getString(titleId);
            }
            return setTitle(title);
        }

        /**
         * 设置确定按钮的显示文本
         */
        public AlertDlgBuilder setPositiveButton(int okbutTextId,
                View.OnClickListener okbutListener) {
            this.okbutTextId = okbutTextId;
            this.okbutListener = okbutListener;
            return this;
        }

        /**
         * 设置确定按钮的显示文本
         */
        public AlertDlgBuilder setPositiveButton(String okbutTextString,
                View.OnClickListener okbutListener) {
            this.okbutTextString = okbutTextString;
            this.okbutListener = okbutListener;
            return this;
        }

        /**
         * 设置取消按钮的显示文本
         */
        public AlertDlgBuilder setNegativeButton(int cancelbutTextId,
                View.OnClickListener cancelbutListener) {
            this.cancelbutTextId = cancelbutTextId;
            this.cancelbutListener = cancelbutListener;
            return this;
        }

        /**
         * 设置取消按钮的显示文本
         */
        public AlertDlgBuilder setNegativeButton(String cancelbutTextString,
                View.OnClickListener cancelbutListener) {
            this.cancelbutTextString = cancelbutTextString;
            this.cancelbutListener = cancelbutListener;
            return this;
        }

        /**
         * 设置对话框显示内容
         */
        public AlertDlgBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * 设置对话框显示内容
         */
        public AlertDlgBuilder setMessage(int messageId) {
            return setMessage(context.getResources().getString(messageId));
        }

        /**
         * 设置对话框显示标题前面的图示
         */
        public AlertDlgBuilder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        /**
         * 设置是否自动关闭
         */
        public AlertDlgBuilder setAutoClose(boolean autoClose) {
            this.autoClose = autoClose;
            return this;
        }

        /**
         * 设置列表子项是否自动关闭
         */
        public AlertDlgBuilder setItemAutoClose(boolean itemAutoClose) {
            this.itemAutoClose = itemAutoClose;
            return this;
        }

        private void initHeader(CommonDialog alertdialog) {
            titleVG = (ViewGroup) alertdialog.findViewById(R.id.titleVG);
            // Icon and title are each hidden when unset, and the whole header group is hidden only
            // when both are unset. E.g. icon 0 with a title shows the title and hides the icon
            // view.
            if (titleVG != null) {
                // 设置标题
                if (icon > 0 || title != null) {
                    ImageView iconView = (ImageView) alertdialog.findViewById(R.id.icon);
                    if (icon > 0) {
                        if (iconView != null) {
                            iconView.setImageResource(icon);
                        }
                    } else {
                        iconView.setVisibility(View.GONE);
                    }
                    titleTextView = (TextView) alertdialog.findViewById(R.id.title);
                    if (title != null) {
                        if (titleTextView != null) {
                            titleTextView.setText(title);
                        }
                    } else {
                        titleTextView.setVisibility(View.GONE);
                    }
                } else {
                    titleVG.setVisibility(View.GONE);
                }
            }
        }

        private void initBody(final CommonDialog alertdialog) {
            bodyVG = (ViewGroup) alertdialog.findViewById(R.id.bodyVG);
            // 设置内容，优先使用自定义View
            if (viewLayout > 0 || content != null) {
                // 用另外一个视图替换原来的TextView
                bodyVG.removeViewAt(0);
                // 给出了自定义的View
                if (content != null) {
                    // A second create() moves the view over from the dialog it was put in before.
                    if (content.getParent() != null) {
                        ((ViewGroup) content.getParent()).removeView(content);
                    }
                    bodyVG.addView(content);
                } else {
                    // Inflating with bodyVG as the root attaches the layout's views straight into
                    // bodyVG.
                    LayoutInflater.from(context).inflate(viewLayout, bodyVG);
                }
            } else {
                contentTextView = (TextView) alertdialog.findViewById(R.id.message);
                // 显示信息
                if (contentTextView != null && message != null) {
                    contentTextView.setText(message);
                } else {
                    bodyVG.setVisibility(View.GONE);
                }
            }
        }

        private void initButton(CommonDialog alertdialog) {
            buttonVG = (ViewGroup) alertdialog.findViewById(R.id.buttonVG);
            // 设置按钮的显示文本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                okbut = (Button) alertdialog.findViewById(R.id.cancelbut);
                cancelbut = (Button) alertdialog.findViewById(R.id.okbut);
            } else {
                okbut = (Button) alertdialog.findViewById(R.id.okbut);
                cancelbut = (Button) alertdialog.findViewById(R.id.cancelbut);
            }
            if (okbut != null) {
                // A text resource id takes precedence over a text string. With neither, or with an
                // empty string, the button is hidden and gets no click handler.
                if (okbutTextId > 0) {
                    okbut.setOnClickListener(this);
                    okbut.setText(okbutTextId);
                } else if (okbutTextString != null && !okbutTextString.equals("")) {
                    okbut.setOnClickListener(this);
                    okbut.setText(okbutTextString);
                } else {
                    okbut.setVisibility(View.GONE);
                }
            }
            if (cancelbut != null) {
                if (cancelbutTextId > 0) {
                    cancelbut.setOnClickListener(this);
                    cancelbut.setText(cancelbutTextId);
                } else if (cancelbutTextString != null && !cancelbutTextString.equals("")) {
                    cancelbut.setOnClickListener(this);
                    cancelbut.setText(cancelbutTextString);
                } else {
                    cancelbut.setVisibility(View.GONE);
                }
            }
            // 设置是否有按钮
            if ((okbutTextId > 0)
                    || (cancelbutTextId > 0)
                    || ((cancelbutTextString != null) && (!cancelbutTextString.equals("")))
                    || ((okbutTextString != null) && (!okbutTextString.equals("")))) {
                buttonVG.setVisibility(View.VISIBLE);
            }
        }

        public CommonDialog create() {
            // Each call inflates a new dialog and replaces alertDialog, so onClick and row clicks
            // act on the most recent dialog.
            final CommonDialog dialog = new CommonDialog(context, R.layout.alertdialog);
            initHeader(dialog);
            initBody(dialog);
            initButton(dialog);
            // 软键盘弹出时平移窗口
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            alertDialog = dialog;
            return alertDialog;
        }

        public void setListAdapter(ListAdapter adapter,
                final DlgItemClickListener dlgitemclicklistener, int choiceMode, int... pos) {
            // The list is passed to setView, so it replaces any custom view set before it, and
            // this call has to come before create().
            listview = new ListView(context, null, R.style.AlertDialogListView);
            listview.setAdapter(adapter);
            listview.setDivider(context.getResources().getDrawable(R.drawable.split_line));
            // The divider height is in pixels.
            listview.setDividerHeight(2);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Disabled rows are ignored entirely: no callback and no auto-close.
                    if (view.isEnabled()) {
                        if (dlgitemclicklistener != null) {
                            dlgitemclicklistener.onItemClick(view, position, id);
                        }
                        if (itemAutoClose) {
                            alertDialog.dismiss();
                        }
                    }
                }
            });
            listview.setChoiceMode(choiceMode);
            // Each pos entry is checked in turn. In single-choice mode the last one wins, e.g. pos
            // {1, 3} leaves row 3 checked.
            for (int i = 0; i < pos.length; i++) {
                listview.setItemChecked(pos[i], true);
            }
            setView(listview);
        }

        @Override
        public void onClick(View v) {
            // A click that arrives after the dialog stops showing runs no listener and no dismiss.
            if (alertDialog.isShowing()) {
                if (v == okbut && okbutListener != null) {
                    okbutListener.onClick(v);
                } else if (v == cancelbut && cancelbutListener != null) {
                    cancelbutListener.onClick(v);
                }
                // 自动关闭
                if (autoClose) {
                    // Dismissal comes after the caller's listener, so with autoClose on the
                    // listener still sees a showing dialog.
                    alertDialog.dismiss();
                }
            }
        }
    }
}
