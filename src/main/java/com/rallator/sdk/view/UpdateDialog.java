/*
 * Shows an app-update dialog that can download a new package, report progress, and start its
 * installation. The constructor inflates a layout found by name, sizes the window, binds the views
 * and shows the dialog. Tapping OK starts the download, and the download callbacks are posted
 * through a Handler so the view changes run on the thread that built the dialog. The integer type
 * records the state (default, downloading, finished), and onClick checks it so OK either starts a
 * download or installs the package.
 */
package com.rallator.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallator.sdk.tools.DownloadAsyncTask;

import java.io.File;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private final String LAYOUT_ID = "xdsy_dialog_update";
    private static final String STYLE_ID = "xdsy_style_dialog";
    private Activity context;

    private String downloadUrl;
    private String updateContent;
    private boolean mustUpdate;

    private TextView tvOk, tvCancel, tvContent, tvDownloadUrl;
    private ProgressBar pbDownload;
    /**
     * Filled in initView from names resolved at runtime; onClick compares view ids against these
     * values.
     */
    private int ID_TV_OK, ID_TV_CANCEL, ID_TV_CONTENT, ID_TV_URL;
    private final String STR_UPDATE = "立即更新";
    private final String STR_INSTALL = "立即安装";
    private final String STR_LOADING = "下载中...";
    private final String STR_COPY_URL = "复制下载地址";


    private final int type_default = 0;
    private final int type_downloading = 1;
    private final int type_download_finish = 2;
    private final int type_download_error = 3;
    /**
     * The state machine: default until a download starts, downloading after message 0, finished
     * after message 2, and back to default after message 3 or when the package file is missing.
     * type_download_error is declared but never assigned here.
     */
    private int type = type_default;

    private OnCancelClickListener cancelListener;
    public void setOnCancelClickListener(OnCancelClickListener  listener) { this.cancelListener=listener; }
    public interface OnCancelClickListener{
        void cancelClick();
    }


    public int getLayoutId(String id) {
        return getResByType(id, "layout");
    }

    public int getResId(String id) {
        return getResByType(id, "id");
    }

    /**
     * Looks up a resource by its name and type in the host package rather than through generated
     * constants; getIdentifier returns 0 when no such name exists.
     */
    private int getResByType(String id, String type) {
        return context.getResources().getIdentifier(id, type, context.getPackageName());
    }


    private DownloadAsyncTask downloadAsyncTask;
    /**
     * Message codes come from the download listener: 0 is start, 1 is progress (percent in arg1),
     * 2 is finished, and 3 is error.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                type = type_downloading;
                pbDownload.setProgress(0);
                pbDownload.setMax(100);//最大进度100%
                pbDownload.setVisibility(View.VISIBLE);
                tvOk.setText(STR_LOADING);
            } else if (msg.what == 3) {
                type = type_default;
                tvOk.setText(STR_UPDATE);
                pbDownload.setVisibility(View.INVISIBLE);
                System.out.println("下载失败:" + msg);

                toast("更新失败，请重试或复制下载地址到浏览器下载");
            } else if (msg.what == 1) {
                pbDownload.setProgress(msg.arg1);
                // While downloading, the URL text view shows the percentage, which is why onClick
                // ignores taps on it in that state.
                tvDownloadUrl.setText(msg.arg1 + "%");//下载中显示进度
            } else if (msg.what == 2) {
                pbDownload.setVisibility(View.INVISIBLE);
                tvDownloadUrl.setText(STR_COPY_URL);
                type = type_download_finish;
                tvOk.setText(STR_INSTALL);
                // Installation starts automatically once the download finishes; OK, now showing
                // the install label, can start it again.
                installAPK();
            }
        }
    };

    public UpdateDialog(Activity context, String downloadUrl, String updateContent, boolean mustUpdate) {
        // The dialog style is also found by name; if it is missing, the id is 0.
        super(context, context.getResources().getIdentifier(STYLE_ID, "style", context.getPackageName()));

        this.context = context;
        this.downloadUrl = downloadUrl;
        this.updateContent = updateContent;
        this.mustUpdate = mustUpdate;
        // The dialog cannot be dismissed by back or an outside tap, so the cancel view is the only
        // way to close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setContentView(getLayoutId(LAYOUT_ID));
        setSize();
        initView();
        // setData calls show(), so building the dialog also displays it unless the URL or content
        // is empty.
        setData();


    }

    private void setSize() {
        int wid;//宽度
        int height;//高度
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            //获取不到WindowManager时,获取默认值
            wid = context.getResources().getDisplayMetrics().widthPixels;
            height = context.getResources().getDisplayMetrics().heightPixels;
        } else {
            Point point = new Point();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealSize(point);
            } else {
                wm.getDefaultDisplay().getSize(point);
            }
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            wid = point.x;
            height = point.y;
        }
        // The size is scaled from the screen. For example, portrait at 1080 wide gives height
        // 1080*2/3=720 and width 1080*4/5=864. Landscape at 1080 high gives width 864 and height
        // 720.
        if (height == -1 || wid == -1) return;//不处理
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            wid = height * 4 / 5;
            height = height * 2 / 3;
        } else {
            // Height must be computed before wid is overwritten, because both are taken from the
            // original width.
            height = wid * 2 / 3;
            wid = wid * 4 / 5;
        }
        getWindow().setLayout(wid, height);
    }

    private void initView() {
        ID_TV_OK = getResId("tv_update_dialog_ok");
        ID_TV_CANCEL = getResId("tv_update_dialog_cancel");
        ID_TV_CONTENT = getResId("tv_update_dialog_content");
        ID_TV_URL = getResId("tv_update_dialog_url");

        tvOk = findViewById(ID_TV_OK);
        tvCancel = findViewById(ID_TV_CANCEL);


        tvContent = findViewById(ID_TV_CONTENT);
        tvDownloadUrl = findViewById(ID_TV_URL);
        pbDownload = findViewById(getResId("pb_update_dialog_url"));

        tvOk.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvDownloadUrl.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ID_TV_OK) {
            if (type == type_default) {
                // Cancel is hidden once a download starts, so it cannot be closed halfway. In the
                // downloading state, OK does nothing.
                tvCancel.setVisibility(View.GONE);
                download();
            } else if (type == type_download_finish) {
                installAPK();
            }
        } else if (view.getId() == ID_TV_CANCEL) {
            dismiss();
            if(cancelListener!=null) cancelListener.cancelClick();
        } else if (view.getId() == ID_TV_URL) {
            // Copying is allowed in any state except downloading, when this view shows progress
            // instead of the link.
            if (type != type_downloading)
                copy(downloadUrl);
        }
    }

    private void copy(String msg) {


        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", msg);
        if (cmb != null) {
            cmb.setPrimaryClip(mClipData);
        } else {
            cmb.setText(msg);
        }
        toast("下载地址已复制");
    }

    private void setData() {
        // With an empty URL or empty content, the text is not set and show() is never reached.
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(updateContent)) return;

        tvContent.setText(updateContent);
        // A required update hides cancel, leaving only the update action.
        if (mustUpdate) {
            tvCancel.setVisibility(View.GONE);
            tvOk.setText(STR_UPDATE);
        }

        show();
    }


    private void download() {
        // The task comes from getInstance, and the listener is set before execute so the start
        // callback is not missed.
        downloadAsyncTask = DownloadAsyncTask.getInstance(context);
        downloadAsyncTask.setOnDownloadListener(new DownloadAsyncTask.DownloadListener() {
            @Override
            public void onStart() {
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onDownload(int progress) {
                Message m = new Message();
                m.arg1 = progress;
                m.what = 1;
                handler.sendMessage(m);
            }

            @Override
            public void onFinish(String path) {
                // An empty path posts no message, so the dialog stays in the downloading state.
                if (!TextUtils.isEmpty(path)) {
                    // Stored here, on the callback's thread, before message 2 triggers installAPK
                    // to read it.
                    apkPath = path;
                    handler.sendEmptyMessage(2);
                }
            }


            @Override
            public void onError(String error) {
                handler.sendEmptyMessage(3);
            }
        });
        downloadAsyncTask.execute(downloadUrl);
    }

    /**
     * Set only by a successful download; installAPK reads it.
     */
    private String apkPath;

    private void installAPK() {
        final File file = new File(apkPath);
        // A missing file resets to the default state so the next OK tap downloads again instead of
        // retrying the install.
        if (!file.exists()) {
            toast("安装包损坏或不存在，请重新下载");
            type = type_default;
            tvOk.setText(STR_UPDATE);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        // From Android N, a content URI from FileProvider under the authority
        // "<package>.fileprovider" is used, and the read grant lets the installer open it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The package-archive MIME type sends the view intent to the system package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private void toast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
