/*
 * Header for the pull-to-refresh library that shows a RotateImage and fixed captions in place of
 * the default image. The library drives it through onPullImpl during a drag and through the state
 * hooks for pull, release, refreshing and reset. The rotating image turns while the pull crosses
 * the second half of its range and is hidden while refreshing. On reset it returns at 0 degrees,
 * and mHeaderProgress is hidden again.
 */
package com.gardetor.blackcard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.gardetor.blackcard.R;

public class PullToRefreshRotateHeader extends LoadingLayout {

    private Matrix matrix;
    private AnimationDrawable loadingAnimation;
    private RotateImage rotateImage;
    // The header text view, which LoadingLayout keeps private.
    private TextView f_3;

    public PullToRefreshRotateHeader( Context context, PullToRefreshBase.Mode mode, TypedArray attrs ) {
        // The orientation is fixed to VERTICAL.
        super( context, mode, PullToRefreshBase.Orientation.VERTICAL, attrs );
        f_3 = (TextView) findViewById(R.id.pull_to_refresh_text);
        f_3.setText( R.string.e1 );
        matrix = new Matrix();
        // 去掉上下内边距
        FrameLayout container = (FrameLayout) findViewById(R.id.fl_inner);
        // Only the top and bottom padding of fl_inner are zeroed; left and right are kept.
        container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), 0);
        rotateImage = (RotateImage) findViewById(R.id.pull_to_refresh_image2);
    }

    @Override
    protected int getDefaultDrawableResId() {
        // The default drawable is a color resource, and onLoadingDrawableSet ignores whatever
        // drawable the library sets.
        return R.color.bz;
    }

    @Override
    protected void onLoadingDrawableSet( Drawable imageDrawable ) {
    }

    @Override
    protected void onPullImpl( float scaleOfLayout ) {
        // Clamps pulls past the full header size so the angle tops out at 180.
        if( scaleOfLayout > 1 ) {
            scaleOfLayout = 1f;
        }
        if(scaleOfLayout >= 0.5 && rotateImage != null ) {
            // Maps a pull of 0.5..1 onto 0..180 degrees; for example, 0.75 gives (0.25*2)*180 =
            // 90. Below 0.5 the angle is left as it was.
            rotateImage.setDegrees((float) (((scaleOfLayout - 0.5) * 2) * 180));
        }
    }

    @Override
    protected void pullToRefreshImpl() {
        f_3.setText( R.string.e1 );
        if( null != rotateImage ) {
            rotateImage.setVisibility( VISIBLE );
            rotateImage.setDegrees( 0 );
        }
    }

    /**
     * Switches to R.string.e0, shows mHeaderProgress and hides the rotating image.
     */
    @Override
    protected void refreshingImpl() {
        if( null != f_3 ) {
            f_3.setText( R.string.e0 );
        }

        if( null != mHeaderProgress ) {
            mHeaderProgress.setVisibility( VISIBLE );
        }

        //隐藏旋转图片
        rotateImage.setVisibility( INVISIBLE );

    }

    @Override
    protected void releaseToRefreshImpl() {
        if( null != f_3 ) {
            f_3.setText( R.string.e2 );
        }
    }

    /**
     * Same reset as pullToRefreshImpl(), and also hides mHeaderProgress.
     */
    @Override
    protected void resetImpl() {
        if( null != f_3 ) {
            f_3.setText( R.string.e1 );
        }

        if( null != rotateImage ) {
            rotateImage.setVisibility( VISIBLE );
            rotateImage.setDegrees( 0 );
        }

        mHeaderProgress.setVisibility( GONE );
    }

}
