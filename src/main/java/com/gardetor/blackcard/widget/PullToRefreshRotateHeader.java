package com.gardetor.blackcard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.gardetor.blackcard.R;

/**
 * Pull header built around a RotateImage. Its angle follows the pull scale, and each override
 * below resets the text and the image visibility.
 */
public class PullToRefreshRotateHeader extends com.handmark.pulltorefresh.library.b.d {

    private Matrix matrix;
    private AnimationDrawable loadingAnimation;
    private RotateImage rotateImage;

    public PullToRefreshRotateHeader( Context context, PullToRefreshBase.Mode mode, TypedArray attrs ) {
        super( context, mode, PullToRefreshBase.Orientation.VERTICAL, attrs );
        f_3.setText( R.string.e1 );
        matrix = new Matrix();
        // 去掉上下内边距
        FrameLayout container = (FrameLayout) findViewById(R.id.fl_inner);
        container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), 0);
        rotateImage = (RotateImage) findViewById(R.id.pull_to_refresh_image2);
    }

    @Override
    protected int getDefaultDrawableResId() {
        // The default image is a color resource, not an icon.
        return R.color.bz;
    }

    @Override
    protected void a( Drawable imageDrawable ) {
    }

    /**
     * Scale is capped at 1, and below 0.5 the angle is left unchanged. Above that it maps
     * linearly: 0.5 gives 0 degrees, 0.75 gives 90, 1 gives 180.
     */
    @Override
    protected void a( float scaleOfLayout ) {
        if( scaleOfLayout > 1 ) {
            scaleOfLayout = 1f;
        }
        if(scaleOfLayout >= 0.5 && rotateImage != null ) {
            rotateImage.setDegrees((float) (((scaleOfLayout - 0.5) * 2) * 180));
        }
    }

    /**
     * Resets to the initial text and shows the image at 0 degrees.
     */
    @Override
    protected void a() {
        f_3.setText( R.string.e1 );
        if( null != rotateImage ) {
            rotateImage.setVisibility( VISIBLE );
            rotateImage.setDegrees( 0 );
        }
    }

    /**
     * Switches to R.string.e0, shows e_3 and hides the rotating image.
     */
    @Override
    protected void b() {
        if( null != f_3 ) {
            f_3.setText( R.string.e0 );
        }

        if( null != e_3 ) {
            e_3.setVisibility( VISIBLE );
        }

        //隐藏旋转图片
        rotateImage.setVisibility( INVISIBLE );

    }

    @Override
    protected void c() {
        if( null != f_3 ) {
            f_3.setText( R.string.e2 );
        }
    }

    /**
     * Same reset as a(), and also hides e_3.
     */
    @Override
    protected void d() {
        if( null != f_3 ) {
            f_3.setText( R.string.e1 );
        }

        if( null != rotateImage ) {
            rotateImage.setVisibility( VISIBLE );
            rotateImage.setDegrees( 0 );
        }

        e_3.setVisibility( GONE );
    }

}
