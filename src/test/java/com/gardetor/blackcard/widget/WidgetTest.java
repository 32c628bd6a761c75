/*
 * Renders the app's custom widgets with Robolectric's native graphics and checks their pixels,
 * drawable bounds, colour filters and touch handling. draw() measures and lays out a view at an
 * exact size and returns its ARGB pixels. turned() draws a RotateImage at a given angle as a
 * reference that other tests compare against. The touch helpers send raw MotionEvents at x 10 and
 * a chosen y.
 */
package com.gardetor.blackcard.widget;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.*;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.NestedScrollView;
import android.view.*;
import android.widget.*;

import com.gardetor.blackcard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static int[] draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The pixels are in row-major order: pixel (x, y) sits at y * width + x.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private int[] turned(float degrees) {
        RotateImage image = new RotateImage(ctx);
        image.setDegrees(degrees);
        return draw(image, 24, 24);
    }

    private static void touch(View view, float y, int action) {
        // Down time and event time are both 0, and meta state is none.
        view.dispatchTouchEvent(obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void alignBottomImageViewCropsWideImagesAtTheSidesAndTallOnesAtTheTop() {
        AlignBottomImageView view = new AlignBottomImageView(ctx);
        view.setImageResource(R.drawable.e7); // 360x120
        draw(view, 120, 120);
        // In a 120x120 view the 3:1 image is scaled to full height, 360 wide, and centred, so 120
        // is cut from each side.
        assertEquals(new Rect(-120, 0, 240, 120), view.getDrawable().getBounds());
        draw(view, 360, 60);
        // In a 360x60 view it is scaled to full width, 120 tall, and keeps its bottom, so 60 is
        // cut from the top.
        assertEquals(new Rect(0, -60, 360, 60), view.getDrawable().getBounds());
    }

    @Test
    public void themeButtonBackgroundFollowsItsHeightAndPressingDarkensIt() {
        ThemeButton button = new ThemeButton(ctx);
        // Index 2050 is row 20, column 50 of the 100-wide button, roughly its middle.
        int normal = draw(button, 100, 41)[2050];
        assertEquals(ctx.getDrawable(R.drawable.aj).getConstantState(), button.getBackground().getConstantState());
        button.setPressed(true);
        assertNotEquals(normal, draw(button, 100, 41)[2050]);
        draw(button, 100, 40); // 40dp is not above the threshold
        assertEquals(ctx.getDrawable(R.drawable.ai).getConstantState(), button.getBackground().getConstantState());
    }

    @Test
    public void tintableImageViewTintsWithItsAttributeColourForTheState() {
        TintableImageView view = new TintableImageView(ctx, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@android:color/primary_text_dark").build());
        ColorStateList colours = ctx.getColorStateList(android.R.color.primary_text_dark);
        for (boolean pressed : new boolean[] {true, false}) {
            view.setPressed(pressed);
            int colour = colours.getColorForState(view.getDrawableState(), 0);
            // The filter is SRC_ATOP with the colour that the list gives for the view's current
            // drawable state.
            assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP), view.getColorFilter());
        }
    }

    @Test
    public void rotateImageDrawsItsArrowTurnedAndItsAnimationEndsHalfWayRound() {
        ImageView plain = new ImageView(ctx);
        plain.setImageResource(R.drawable.b3);
        // 576 is 24 * 24. Reversing the pixel array turns the image 180°, which is the expected
        // end of the animation.
        int[] arrow = draw(plain, 24, 24), upsideDown = new int[576];
        for (int i = 0; i < 576; i++) {
            upsideDown[i] = arrow[575 - i];
        }
        // At 0 degrees the RotateImage must draw exactly like a plain ImageView showing b3.
        assertArrayEquals(arrow, turned(0));
        RotateImage image = new RotateImage(ctx);
        image.setDegrees(0);
        image.startRotation();
        shadowOf(Looper.getMainLooper()).idle();
        // After one idle the animation must have reached its end, half a turn round.
        assertArrayEquals(upsideDown, draw(image, 24, 24));
    }

    @Test
    public void spinningLoadingViewAddsOrbitDotsLateInItsSwing() {
        // With the choreographer paused, frames follow the looper clock, so the idleFor steps
        // below decide how far the animation gets.
        ShadowChoreographer.setPaused(true);
        SpinningLoadingView view = new SpinningLoadingView(ctx);
        // Row 68, column 92 of the 120-wide view.
        int dot = 68 * 120 + 92; // centre of the second dot, right of the middle
        assertEquals(0, draw(view, 120, 120)[dot]);
        view.startAnimation();
        for (int i = 0; i < 9; i++) { // frame 0 to about 27 (frames start on the second step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        assertNotEquals(0, draw(view, 120, 120)[dot]);
        view.stopAnimation();
    }

    @Test
    public void loadingViewKeepsItsTitleWhileShowAndHideToggleTheBar() {
        LoadingView view = new LoadingView(ctx);
        // Child 1 of the loading view is the title text.
        TextView title = (TextView) view.getChildAt(1);
        assertEquals(ctx.getString(R.string.cs), title.getText().toString());
        assertEquals(ctx.getColor(R.color.bv), title.getCurrentTextColor());
        view.hide();
        assertEquals(View.GONE, view.findViewById(R.id.pb_loading).getVisibility());
        view.show();
        assertEquals(View.VISIBLE, view.findViewById(R.id.pb_loading).getVisibility());
    }

    @Test
    public void scrollableViewPagerTakesNoTouchUntilAllowed() {
        ScrollableViewPager pager = new ScrollableViewPager(ctx);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 2; }
            public boolean isViewFromObject(View view, Object page) { return view == page; }
        });
        MotionEvent down = obtain(0, 0, ACTION_DOWN, 10, 10, 0);
        // While scrolling is off, the pager neither intercepts nor consumes the down event.
        assertFalse(pager.onInterceptTouchEvent(down) || pager.onTouchEvent(down));
        pager.setCanScroll(true);
        assertTrue(pager.onTouchEvent(down));
    }

    @Test
    public void nestedScrollWebViewHandsADownwardDragAtItsTopToItsParent() throws Exception {
        NestedScrollView parent = new NestedScrollView(ctx);
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        NestedScrollWebView web = new NestedScrollWebView(ctx);
        // A 200-tall web view above a 400-tall view inside a 300-tall parent gives the parent 300
        // of scroll range.
        column.addView(web, 300, 200);
        column.addView(new View(ctx), 300, 400);
        parent.addView(column);
        Robolectric.setupActivity(Activity.class).setContentView(parent, new ViewGroup.LayoutParams(300, 300));
        shadowOf(Looper.getMainLooper()).idle();
        // The parent starts scrolled 100 down, so the web view sits at the top of its own content
        // while the parent can still scroll up.
        parent.scrollTo(0, 100);
        // Not dispatched: the host's page refuses ACTION_DOWN, which would end the nesting.
        web.onTouchEvent(obtain(0, 0, ACTION_DOWN, 10, 50, 0));
        // Moving the finger down 60, from 50 to 110, scrolls the parent from 100 up to 40.
        web.onTouchEvent(obtain(0, 10, ACTION_MOVE, 10, 110, 0));
        assertEquals(40, parent.getScrollY());
        // The next move reaches the page shifted by the 60 that the parent moved the view: the
        // WebView hands it to its provider's view delegate, here one that records its y.
        float[] seenY = new float[1];
        Class<?> delegate = Class.forName("android.webkit.WebViewProvider$ViewDelegate");
        Object recorder = Proxy.newProxyInstance(delegate.getClassLoader(), new Class<?>[] {delegate},
                (proxy, method, args) -> {
                    seenY[0] = ((MotionEvent) args[0]).getY();
                    return true;
                });
        Class<?> provider = Class.forName("android.webkit.WebViewProvider");
        // Replacing mProvider routes the web view's touch call to the recorder, so the y seen by
        // the page can be read.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(provider.getClassLoader(),
                new Class<?>[] {provider}, (proxy, method, args) -> recorder));
        web.onTouchEvent(obtain(0, 20, ACTION_MOVE, 10, 50, 0));
        // The raw y of 50 plus the 60 that the parent moved the view gives 110.
        assertEquals(110, seenY[0], 0);
    }

    @Test
    public void pullHeaderTextsFollowTheStatesAndItsArrowTurnsWithThePull() {
        CustomPullToRefreshScrollView view = new CustomPullToRefreshScrollView(ctx);
        view.getRefreshableView().addView(new TextView(ctx));
        view.setOnRefreshListener(v -> { }); // needed for a release to refresh
        Robolectric.setupActivity(Activity.class).setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) view.findViewById(R.id.pull_to_refresh_text);
        View image = view.findViewById(R.id.pull_to_refresh_image2);
        // fl_inner's height is the header height in which the pulls are measured.
        int size = view.findViewById(R.id.fl_inner).getHeight();
        touch(view, 10, ACTION_DOWN);
        touch(view, 30, ACTION_MOVE); // past the touch slop: the drag starts
        // In header heights (the finger goes twice as far); below half the angle stays.
        float[] pulls = {0.25f, 0.75f, 0.25f, 1.5f};
        // The expected angles are 0 at a quarter and 90 at three quarters. Going back to a quarter
        // keeps 90, and past a full header the angle is 180.
        int[] degrees = {0, 90, 90, 180};
        for (int i = 0; i < pulls.length; i++) {
            // For example, a pull of 0.75 puts the finger at 10 + 1.5 * size.
            touch(view, 10 + 2 * size * pulls[i], ACTION_MOVE);
            // Past one header height the text switches from e1 to e2.
            assertEquals(ctx.getString(pulls[i] > 1 ? R.string.e2 : R.string.e1), text.getText().toString());
            assertArrayEquals(turned(degrees[i]), draw(image, 24, 24));
        }
        // Releasing 1.5 headers down starts the refresh: the text shows e0 and the arrow is
        // hidden.
        touch(view, 10 + 3 * size, ACTION_UP);
        assertEquals(ctx.getString(R.string.e0), text.getText().toString());
        assertEquals(View.INVISIBLE, image.getVisibility());
        // Completing the refresh brings back e1 and the visible arrow.
        view.onRefreshComplete();
        assertEquals(ctx.getString(R.string.e1), text.getText().toString());
        assertEquals(View.VISIBLE, image.getVisibility());
    }
}
