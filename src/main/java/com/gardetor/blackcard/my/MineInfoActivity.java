/*
 * Screen that shows the current account's avatar, nickname, phone and cache size, and lets the
 * user change the avatar, edit the nickname, clear the cache or log out. Changes go through the
 * AccountController singleton. That controller reports back by posting messages to the Handler
 * registered in onCreate and removed in onDestroy; the handler then dismisses the loading dialog,
 * shows a toast and refreshes the views from the controller's current UserInfo. Changing the
 * avatar chains activity results: album (3) or camera (2), then crop (4), then upload.
 * currentIconPath carries the file between those steps and is saved across activity recreation.
 * Row click listeners other than logout are attached only when a user is present.
 */
package com.gardetor.blackcard.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardetor.blackcard.R;
import com.gardetor.blackcard.helper.LoadingDialogHelper;
import com.gardetor.blackcard.util.CacheUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.quavafen.account.bean.UserInfo;
import com.quavafen.account.controller.AccountController;
import com.quavafen.base.net.NetErrorHandler;
import com.quavafen.debug.DebugConfig;
import com.quavafen.global.GlobalConsts;
import com.quavafen.imagechoose.ImageChooseUtils;
import com.quavafen.statistics.StatisticsManager;
import com.quavafen.util.format.FormatUtils;
import com.quavafen.util.DisplayUtils;
import com.quavafen.util.system.UriUtils;

import java.io.File;

public class MineInfoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code whose result carries the new nickname in the "nick" string extra.
     */
    private static final int REQUEST_NICK_EDIT = 17;

    private Handler handler;
    private UserInfo userInfo;
    /**
     * Holds the camera output path after takePhoto, then the crop output path after cropImage. It
     * is saved in onSaveInstanceState so the next step still finds its file if the activity is
     * recreated.
     */
    private String currentIconPath;
    private DisplayImageOptions imageOptions;
    /**
     * Assigned in refreshUserInfo only when a user exists. While it is null, updateCacheSize does
     * nothing.
     */
    private TextView cacheSizeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bm);
        // initViews must run before updateCacheSize, because refreshUserInfo, called from
        // initViews, is what finds cacheSizeView.
        initViews();
        initHandler();
        // Restores currentIconPath so a camera or crop result delivered after recreation still
        // points at the right file.
        restoreInstanceState(savedInstanceState);
        updateCacheSize(CacheUtils.getCacheSize());
    }

    private void initHandler() {
        // The no-argument Handler binds to the creating thread's Looper, which is the main thread
        // in onCreate, so handleMessage may touch views and show toasts.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every case except 11016 dismisses the loading dialog. 11012 and 11014 also
                // reload the user info, 11013 passes msg.obj to NetErrorHandler, and 11010 closes
                // the screen after its toast. 11016 only reloads the views.
                switch (msg.what) {
                case 11012:
                    LoadingDialogHelper.dismiss(MineInfoActivity.this);
                    refreshUserInfo();
                    Toast.makeText(getApplicationContext(), R.string.d_, Toast.LENGTH_SHORT).show();
                    break;
                case 11015:
                    LoadingDialogHelper.dismiss(MineInfoActivity.this);
                    Toast.makeText(getApplicationContext(), R.string.d9, Toast.LENGTH_SHORT).show();
                    break;
                case 11014:
                    LoadingDialogHelper.dismiss(MineInfoActivity.this);
                    refreshUserInfo();
                    Toast.makeText(getApplicationContext(), R.string.d_, Toast.LENGTH_SHORT).show();
                    break;
                case 11013:
                    LoadingDialogHelper.dismiss(MineInfoActivity.this);
                    NetErrorHandler.showError(getApplicationContext(), msg.obj);
                    break;
                case 11010:
                    LoadingDialogHelper.dismiss(MineInfoActivity.this);
                    Toast.makeText(getApplicationContext(), R.string.d5, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 11011:
                    LoadingDialogHelper.dismiss(MineInfoActivity.this);
                    Toast.makeText(getApplicationContext(), R.string.d4, Toast.LENGTH_SHORT).show();
                    break;
                case 11016:
                    refreshUserInfo();
                    break;
                default:
                    break;
                }
            }
        };
        // Pairs with removeCallbackHandler in onDestroy; between the two calls AccountController
        // may post results to this handler.
        AccountController.getInstance().addCallbackHandler(handler);
    }

    private void initViews() {
        // One placeholder serves loading, failure and empty URI. The circle displayer draws a
        // white border 1dp wide, converted to pixels, and images are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.dv)
                .showImageOnFail(R.drawable.dv)
                .showImageForEmptyUri(R.drawable.dv)
                .displayer(new CircleBitmapDisplayer(
                        Color.WHITE,
                        DisplayUtils.dip2px(1.0F)))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Logout is clickable even without a user; the other rows get their listeners in
        // refreshUserInfo.
        findViewById(R.id.logout).setOnClickListener(this);
        refreshUserInfo();
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MineInfoActivity.this);
        builder.setTitle(R.string.d3);
        builder.setMessage(R.string.d2);
        builder.setPositiveButton(R.string.bp, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The loading dialog stays up until the handler receives a result from
                // AccountController. The statistics event is recorded after logout is requested.
                dialog.dismiss();
                LoadingDialogHelper.show(MineInfoActivity.this);
                AccountController.getInstance().logout();
                StatisticsManager.getInstance().doStatistics(null, "login", "click", "click_outlogin", -1);
            }
        });
        builder.setNegativeButton(R.string.b4, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showClearCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MineInfoActivity.this);
        builder.setTitle(R.string.ev);
        builder.setMessage(R.string.eu);
        builder.setPositiveButton(R.string.bp, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The size returned by clearCache is shown as the new cache size. For 0,
                // updateCacheSize shows R.string.ew and makes the view visible.
                updateCacheSize(CacheUtils.clearCache());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.b4, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    protected void onAvatarClicked() {
        // Without a loaded user, the click does nothing.
        if (userInfo != null) {
            showAvatarSourceDialog();
        }
    }

    private void showAvatarSourceDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.d0)
                .setItems(R.array.a, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both helpers return false when they cannot start the album or camera,
                        // which leads to the R.string.d7 toast.
                        boolean result = false;
                        if (which == 0) {
                            // pick from the album
                            result = ImageChooseUtils.chooseFromAlbum(MineInfoActivity.this, 3);
                        } else {
                            // take a photo with the camera
                            currentIconPath = GlobalConsts.PathConsts.IMAGE_CACHE_PATH + File.separator + ImageChooseUtils.createImageFileName();
                            // The destination path is stored before the camera starts, so the
                            // request 2 result knows where the photo was written.
                            result = ImageChooseUtils.takePhoto(MineInfoActivity.this, 2, currentIconPath);
                        }

                        if (!result) {
                            Toast.makeText(getApplicationContext(), R.string.d7, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).create().show();
    }

    protected void showNickEditDialog() {
        if (userInfo != null) {
            final String oldNick = userInfo.getNickName();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            input.setText(oldNick);
            input.setHint(R.string.cz);
            // Caps the entered nickname at 16 characters.
            input.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(16)
            });

            // Puts the cursor after the existing nickname so typing appends to it. It is skipped
            // for a null or empty nickname.
            if (oldNick != null && !TextUtils.isEmpty(oldNick)) {
                input.setSelection(oldNick.length());
            }

            builder.setTitle(R.string.cy);
            builder.setView(input);
            builder.setPositiveButton(R.string.bp, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // userInfo is checked again because a handler message may have replaced it
                    // while the dialog was open.
                    if (userInfo != null) {
                        String nick = null;
                        final Editable content = input.getEditableText();
                        if (content != null) {
                            nick = content.toString();
                        }
                        // Example: "  " trims to empty and shows R.string.d8. " Tom " when the
                        // current nickname is "Tom" sends nothing. "Tom2" sends an update. The
                        // untrimmed text is what gets stored.
                        if (nick != null && !TextUtils.isEmpty(nick.trim())) {
                            // 当昵称没有变化时不需要重新保存昵称
                            if (!nick.trim().equals(userInfo.getNickName())) {
                                LoadingDialogHelper.dismiss(MineInfoActivity.this);
                                // Builds a new UserInfo from the current one instead of changing
                                // userInfo. The screen shows the new nickname only after the
                                // handler calls refreshUserInfo.
                                UserInfo newUseInfo = new UserInfo(userInfo);
                                newUseInfo.setNickName(nick);
                                AccountController.getInstance().updateUserInfo(newUseInfo);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.d8, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.b4, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    private void updateCacheSize(long size) {
        if (cacheSizeView != null) {
            // Example: after clearing, a size of 0 shows R.string.ew and is visible. In a
            // non-debug build, 2048 bytes is formatted by FormatUtils but stays hidden.
            if (size == 0) {
                cacheSizeView.setText(R.string.ew);
            } else {
                cacheSizeView.setText(FormatUtils.formatFileSize(size));
            }
            if (DebugConfig.isDebugMode() || size == 0) {
                cacheSizeView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the view's layout space, so the row does not shift when the size
                // appears.
                cacheSizeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void refreshUserInfo() {
        // Re-read from the controller on each call, so the views reflect the state after each
        // handler message.
        userInfo = AccountController.getInstance().getUserInfo();
        if (userInfo != null) {
            ImageLoader.getInstance();
            findViewById(R.id.avatar_layout).setOnClickListener(this);
            // Account type 0 gets R.drawable.dy and any other type gets R.drawable.dw. The chosen
            // resource is decoded and shown directly.
            final int defImageRes = (userInfo.getAccountType() == 0) ? R.drawable.dy : R.drawable.dw;
            ((ImageView) findViewById(R.id.avatar)).setImageBitmap(BitmapFactory.decodeResource(getResources(), defImageRes));

            findViewById(R.id.nick_layout).setOnClickListener(this);
            TextView nickView = (TextView) findViewById(R.id.nick);
            String nick = userInfo.getNickName();
            // A null or empty nickname, and below a null or empty phone, falls back to
            // R.string.d6.
            if (nick != null && !TextUtils.isEmpty(nick)) {
                nickView.setText(nick);
            } else {
                nickView.setText(R.string.d6);
            }

            TextView phoneView = (TextView) findViewById(R.id.phone);
            String phone = userInfo.getPhone();
            if (!TextUtils.isEmpty(phone)) {
                phoneView.setText(phone);
            } else {
                phoneView.setText(R.string.d6);
            }

            // The cache row and its size view are wired only here, so both depend on a user being
            // present.
            findViewById(R.id.cache_layout).setOnClickListener(this);
            cacheSizeView = (TextView) findViewById(R.id.cache);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, leaving currentIconPath unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // picked from the album
                case 3: {
                    // The album URI is resolved to a file path. If it cannot be resolved, no crop
                    // starts and the R.string.d7 toast is shown. A fresh path is assigned as the
                    // crop output.
                    Uri uri = data.getData();
                    String imagePath = UriUtils.getPath(getApplicationContext(), uri);
                    boolean result = false;
                    if (imagePath != null) {
                        final int avatarSize = getResources().getDimensionPixelSize(R.dimen.eg);
                        currentIconPath = GlobalConsts.PathConsts.IMAGE_CACHE_PATH + File.separator + ImageChooseUtils.createImageFileName();
                        result = ImageChooseUtils.cropImage(this, 4, Uri.fromFile(new File(imagePath)), avatarSize, avatarSize, currentIconPath);
                    }
                    if (!result) {
                        Toast.makeText(getApplicationContext(), R.string.d7, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // taken with the camera
                case 2: {
                    // The source is the camera output path stored before takePhoto.
                    // currentIconPath is then replaced with the crop output, so request 4 uploads
                    // the cropped file.
                    String imagePath = currentIconPath;
                    final int avatarSize = getResources().getDimensionPixelSize(R.dimen.eg);
                    currentIconPath = GlobalConsts.PathConsts.IMAGE_CACHE_PATH + File.separator + ImageChooseUtils.createImageFileName();
                    if (!ImageChooseUtils.cropImage(this, 4, Uri.fromFile(new File(imagePath)), avatarSize, avatarSize, currentIconPath)) {
                        Toast.makeText(getApplicationContext(), R.string.d7, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // cropped
                case 4: {
                    // Uploads the crop output. Any exception shows the R.string.d1 toast.
                    try {
                        uploadAvatar(currentIconPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.d1, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case REQUEST_NICK_EDIT:
                    // data may be null for this code. An empty nickname sends nothing.
                    if (data != null) {
                        final String nick = data.getStringExtra("nick");
                        if (!TextUtils.isEmpty(nick)) {
                            UserInfo newUseInfo = new UserInfo(userInfo);
                            newUseInfo.setNickName(nick);
                            AccountController.getInstance().updateUserInfo(newUseInfo);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that restoreInstanceState reads.
        outState.putString("key_current_icon_path", currentIconPath);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentIconPath = savedInstanceState.getString("key_current_icon_path", null);
        }
    }

    /**
     * Does nothing for a null or empty path or when no user is loaded. The outcome arrives later
     * as a handler message.
     */
    private void uploadAvatar(String avatarPath) {
        if (avatarPath != null && !TextUtils.isEmpty(avatarPath)) {
            if (userInfo != null) {
                AccountController.getInstance().uploadAvatar(avatarPath);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After removal, AccountController no longer posts to this handler, and the field is
        // cleared.
        AccountController.getInstance().removeCallbackHandler(handler);
        handler = null;
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id. The nick, avatar and cache rows are reachable only after
        // refreshUserInfo found a user.
        switch (v.getId()) {
            case R.id.nick_layout:
                showNickEditDialog();
                break;
            case R.id.avatar_layout:
                onAvatarClicked();
                break;
            case R.id.cache_layout:
                showClearCacheDialog();
                break;
            case R.id.logout:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }
}
