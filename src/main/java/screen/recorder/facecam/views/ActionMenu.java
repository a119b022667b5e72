/*
 * Shows a draggable floating button inside a WindowManager window; a tap fans four sub-buttons
 * (record, gallery, screenshot, close) out in a half circle around it. setParams must supply the
 * window params, the WindowManager and the notification service before the first layout pass. The
 * layout callback registered in onAttachedToWindow sizes the window through increaseLayout and
 * setMeasure. Dragging rewrites the x and y of the shared params. A tap toggles the fan, whose
 * open state is kept in the main button's tag. Fan direction, window size and the last drop
 * position are read from and written to the static SharedPreferences helper.
 */
package screen.recorder.facecam.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.facecam.R;
import screen.recorder.facecam.services.ServiceNotification;
import screen.recorder.facecam.utils.SharedPreferences;

public class ActionMenu extends FrameLayout implements View.OnTouchListener, View.OnClickListener {

    /**
     * The always-visible button: dragging it moves the window, and tapping it opens or closes the
     * fan.
     */
    private ImageView buttonMenu;

    /**
     * Band flags set by getButtonScreenLocation during drags; isCenter picks the fan's angle
     * range, and the others choose which edge correctButtonPosition clamps against.
     */
    private boolean isLeft;
    private boolean isRight;
    private boolean isTop;
    private boolean isCenter;

    /**
     * Sub-buttons in fan order; index 0 is the record button whose icon changeIcon switches, and
     * the angle step divides by size minus one, so at least two entries are needed.
     */
    private List<ImageView> imageViews = new ArrayList<>();

    private ServiceNotification pushService;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams lParams;
    /**
     * Window position and raw touch point captured on ACTION_DOWN; each move is applied as an
     * offset from them.
     */
    private int initialX;
    private int initialY;
    private int originalXPos;
    private int originalYPos;
    private float initialTouchX;
    private float initialTouchY;

    /**
     * Distance of each sub-button from the shared center while the fan is open; set by
     * setDistances and reused by both animations.
     */
    private int radius;

    private int width;
    private int height;
    /**
     * Fallback pixel sizes, used until the layout callbacks replace them with measured widths.
     */
    private int subButtonWidth = 60;
    private int buttonWidth = 80;
    /**
     * Largest x or y offset of any sub-button; it feeds the window size and shifts the band test
     * during drags.
     */
    private float buttonsDistance;


    public ActionMenu(@NonNull Context context) {
        super(context);
    }

    public ActionMenu(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionMenu(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @SuppressLint("ClickableViewAccessibility")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The list is rebuilt on every attach, so clearing it first keeps it at four entries
        // rather than growing.
        imageViews.clear();
        final ImageView record = findViewById(R.id.record);
        imageViews.add(record);
        final ImageView gallery = findViewById(R.id.gallery);
        imageViews.add(gallery);

        final ImageView screenshot = findViewById(R.id.screenshot);
        imageViews.add(screenshot);
        final ImageView close = findViewById(R.id.close);
        imageViews.add(close);
        if (buttonMenu == null) {
            buttonMenu = findViewById(R.id.button_overlay);
        }
        // Sub-buttons take no taps while the fan is closed; showSectorMenu attaches the listener
        // once each opening animation ends.
        for (ImageView view : imageViews) {
            view.setOnClickListener(null);
        }
        // The touch listener consumes ACTION_DOWN, so normal click dispatch never runs; onTouch
        // calls callOnClick on a short tap, which reaches this click listener.
        buttonMenu.setOnTouchListener(this);
        buttonMenu.setOnClickListener(v -> showMenu());
        // Widths are zero before the first layout, so the geometry and window sizing wait until
        // the main button has a width; the listener then removes itself so this runs once per
        // attach.
        buttonMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                buttonWidth = buttonMenu.getWidth();
                if (buttonWidth > 0) {
                    buttonMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setDistances();
                    setButtons();
                    increaseLayout();
                }
            }
        });
        // setDistances and increaseLayout use whatever subButtonWidth holds when the main button's
        // callback runs, which is 60 until this callback has run.
        imageViews.get(0).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                subButtonWidth = imageViews.get(0).getWidth();
                if (subButtonWidth > 0) {
                    imageViews.get(0).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // A recording already running at attach time shows the stop icon straight away.
        if (SharedPreferences.isRecordRunning(getContext())) {
            imageViews.get(0).setImageDrawable(getResources().getDrawable(R.drawable.stop));
        } else {
            imageViews.get(0).setImageDrawable(getResources().getDrawable(R.drawable.record));
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Until setMeasure has supplied a size, the normal FrameLayout measurement stands.
        if (width == 0 || height == 0)
            return;
        setMeasuredDimension(width, height);
        // Setting the window's own params again would request another layout on every pass.
        if (lParams != null && getLayoutParams() != lParams) {
            setLayoutParams(lParams);
        }
    }

    /**
     * Centers the main button and every sub-button on one point, so the fan translations are plain
     * offsets from that shared center.
     */
    private void setButtons() {
        LayoutParams menuParams = (LayoutParams) buttonMenu.getLayoutParams();
        menuParams.gravity = getGravity();
        buttonMenu.setLayoutParams(menuParams);
        for (ImageView view : imageViews) {
            LayoutParams buttonParams = (LayoutParams) view.getLayoutParams();
            buttonParams.gravity = getGravity();
            view.setLayoutParams(buttonParams);
        }
    }

    private int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * Computes the fan radius and the largest offset of any sub-button, using the same geometry as
     * showSectorMenu. Example: subButtonWidth 60 gives radius 66. With four buttons the step is
     * 180 / 3 = 60 degrees. The angles are 0, 60, 120 and 180 in the center band, otherwise -90,
     * -30, 30 and 90. buttonsDistance only ever grows and is never reset.
     */
    private void setDistances() {
        radius = (int) (subButtonWidth * 1.1);
        for (int i = 0; i < imageViews.size(); i++) {
            PointF point = new PointF();
            int avgAngle = 180 / (imageViews.size() - 1);
            int angle;
            if (isCenter) {
                angle = avgAngle * i;
            } else {
                angle = (avgAngle * i) - 90;
            }
            float x = (float) Math.cos(angle * (Math.PI / 180)) * radius;
            float y = (float) -Math.sin(angle * (Math.PI / 180)) * radius;
            if (SharedPreferences.getLastButtonPositionX() < SharedPreferences.getDisplayWidth() / 2) {
                point.x = x;
            } else {
                point.x = -x;
            }
            if (SharedPreferences.getLastButtonPositionY() < 0) {
                point.y = -y;
            } else {
                point.y = y;
            }
            // For four buttons at radius 66, both angle sets reach 66 on one axis, so
            // buttonsDistance ends at 66.
            if (Math.abs(point.x) > buttonsDistance) {
                buttonsDistance = Math.abs(point.x);
            }
            if (Math.abs(point.y) > buttonsDistance) {
                buttonsDistance = Math.abs(point.y);
            }
        }
    }

    /**
     * Opens the fan by repeating setDistances' angle and mirror math to get each target offset,
     * then animating translationX and translationY from 0 to it over 300 ms. It also refreshes the
     * record icon and visibility and marks the fan open through the tag.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void showSectorMenu() {
        for (int i = 0; i < imageViews.size(); i++) {
            PointF point = new PointF();
            int avgAngle = 180 / (imageViews.size() - 1);
            int angle;
            if (isCenter) {
                angle = avgAngle * i;
            } else {
                angle = (avgAngle * i) - 90;
            }
            float x = (float) Math.cos(angle * (Math.PI / 180)) * radius;
            float y = (float) -Math.sin(angle * (Math.PI / 180)) * radius;
            // Mirroring follows the last saved drop position, which onTouch writes when a drag
            // ends, not the live window position; x flips at or past half the display width, and y
            // flips when negative.
            if (SharedPreferences.getLastButtonPositionX() < SharedPreferences.getDisplayWidth() / 2) {
                point.x = x;
            } else {
                point.x = -x;
            }
            if (SharedPreferences.getLastButtonPositionY() < 0) {
                point.y = -y;
            } else {
                point.y = y;
            }
            if (Math.abs(point.x) > buttonsDistance) {
                buttonsDistance = Math.abs(point.x);
            }
            if (Math.abs(point.y) > buttonsDistance) {
                buttonsDistance = Math.abs(point.y);
            }

            ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(imageViews.get(i), "translationX", 0f, point.x);
            ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(imageViews.get(i), "translationY", 0f, point.y);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(300);
            animatorSet.play(objectAnimatorX).with(objectAnimatorY);
            // The listener runs after the loop has moved on, so it needs its own effectively final
            // copy of the index.
            int finalI = i;
            animatorSet.addListener(new AnimatorSet.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A sub-button accepts taps only after its opening animation has finished.
                    imageViews.get(finalI).setOnClickListener(ActionMenu.this);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();

        }
        changeIcon();
        buttonMenu.setTag(true);
    }

    /**
     * Sets the record slot to the stop or record icon from the stored recording flag and decides
     * visibility. While recording, the view is hidden when no window is showing and shown when one
     * is and the button setting is on. Otherwise it is shown when the button setting is on. In
     * every other case visibility is left as it was.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void changeIcon() {
        SharedPreferences.initSharedPreferences(getContext());
        if (SharedPreferences.isRecordRunning(getContext())) {
            imageViews.get(0).setImageDrawable(getResources().getDrawable(R.drawable.stop));
            if (SharedPreferences.isShowingWindow()) {
                if (SharedPreferences.isButtonOn()) {
                    setVisibility(VISIBLE);
                }
            } else {
                setVisibility(GONE);
            }
        } else {
            imageViews.get(0).setImageDrawable(getResources().getDrawable(R.drawable.record));
            if (SharedPreferences.isButtonOn())
                setVisibility(VISIBLE);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void switchIcon() {
        changeIcon();
    }

    /**
     * Closes the fan, removing each sub-button's listener first so no tap lands during the return,
     * then animating it from its computed offset back to 0 over 300 ms. The start offsets match
     * the opening ones only if the radius and saved position have not changed in between.
     */
    private void closeSectorMenu() {
        for (int i = 0; i < imageViews.size(); i++) {
            imageViews.get(i).setOnClickListener(null);
            PointF point = new PointF();
            int avgAngle = 180 / (imageViews.size() - 1);
            int angle;
            if (isCenter) {
                angle = avgAngle * i;
            } else {
                angle = (avgAngle * i) - 90;
            }
            float x = (float) Math.cos(angle * (Math.PI / 180)) * radius;
            float y = (float) -Math.sin(angle * (Math.PI / 180)) * radius;
            if (SharedPreferences.getLastButtonPositionX() < SharedPreferences.getDisplayWidth() / 2) {
                point.x = x;
            } else {
                point.x = -x;
            }
            if (SharedPreferences.getLastButtonPositionY() < 0) {
                point.y = -y;
            } else {
                point.y = y;
            }

            ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(imageViews.get(i), "translationX", point.x, 0);
            ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(imageViews.get(i), "translationY", point.y, 0);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(300);
            animatorSet.play(objectAnimatorX).with(objectAnimatorY);
            animatorSet.start();
        }
        // The fan is marked closed at once, before the animations finish, so the next tap on the
        // main button opens it again.
        buttonMenu.setTag(false);
    }

    /**
     * Sizes the square window once and caches the size in preferences, so later attaches reuse the
     * cached value even if the widths have changed. Example: buttonWidth 80, buttonsDistance 66
     * and subButtonWidth 60 give (40 + 66 + 60) * 1.1 = 182.6, stored as 182. setMeasure then
     * makes onMeasure report that size, and the window layout is refreshed.
     */
    private void increaseLayout() {
        if (SharedPreferences.getViewSize() == 0) {
            newSize = (int) ((buttonWidth / 2 + buttonsDistance + subButtonWidth) * 1.1);
            SharedPreferences.setViewSize(newSize);
        } else {
            newSize = SharedPreferences.getViewSize();
        }
        setMeasure(newSize, newSize, lParams);
        mWindowManager.updateViewLayout(this, lParams);
    }

    /**
     * Splits the screen into three vertical bands by x. On a 1080-wide display part is 360: x
     * below 360 is left, above 720 is right, and 360 to 720 inclusive is center. isTop holds for y
     * at or below 0.
     */
    private void getButtonScreenLocation(int x, int y) {
        int screenWidth = SharedPreferences.getDisplayWidth();
        int part = screenWidth / 3;
        isTop = y <= 0;
        if (x < part) {
            isLeft = true;
            isRight = false;
            isCenter = false;
        } else if (x > part * 2) {
            isLeft = false;
            isRight = true;
            isCenter = false;
        } else {
            isLeft = false;
            isRight = false;
            isCenter = true;
        }
    }

    /**
     * Window side length from increaseLayout; correctButtonPosition reads it for the x limits and
     * the center-band limit, and it stays 0 until increaseLayout runs.
     */
    private int newSize;


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void showMenu() {
        // A null tag means the fan has never opened, so the first tap opens it.
        Boolean isShowing = (Boolean) buttonMenu.getTag();
        if (isShowing != null && isShowing) {
            closeSectorMenu();
        } else {
            showSectorMenu();
        }
    }

    /**
     * Stores the size that onMeasure will enforce and the params that onMeasure attaches as this
     * view's layout params; the direct setMeasuredDimension call lasts only until the next measure
     * pass.
     */
    public void setMeasure(int width, int height, WindowManager.LayoutParams mParams) {
        this.width = width;
        this.height = height;
        this.lParams = mParams;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Keeps the open fan on screen after a drag. Y is compared against half the display height.
     * Example: height 1920 with radius 66 and subButtonWidth 60 gives a limit of 960, so |y| +
     * 126 above 960 snaps y to plus or minus 834. X is clamped only for the left and right bands.
     */
    private void correctButtonPosition() {
        // Example for the right band on a 1080-wide display with newSize 182 and buttonWidth 80:
        // the limit is 1080 - 91 - 40 = 949, so an x of 1000 becomes 949; the left band floors x
        // at -(91 - 40) = -51.
        if (!isCenter) {
            if (Math.abs(lParams.y) + radius + subButtonWidth > SharedPreferences.getDisplayHeight() / 2) {
                if (isTop) {
                    lParams.y = -(SharedPreferences.getDisplayHeight() / 2) + (radius + subButtonWidth);
                } else {
                    lParams.y = (SharedPreferences.getDisplayHeight() / 2) - (radius + subButtonWidth);
                }
            }
            if (isRight) {
                if (lParams.x + newSize / 2 + buttonWidth / 2 > SharedPreferences.getDisplayWidth()) {
                    lParams.x = SharedPreferences.getDisplayWidth() - newSize / 2 - buttonWidth / 2;
                }
            } else if (isLeft) {
                if (lParams.x < -(newSize / 2 - buttonWidth / 2)) {
                    lParams.x = -(newSize / 2 - buttonWidth / 2);
                }
            }
            mWindowManager.updateViewLayout(this, lParams);
        } else {
            // The center band uses the window's half size plus half the main button instead of the
            // fan reach, and snaps y to half the height minus one sub-button width; the window is
            // refreshed only when that limit was exceeded.
            if (Math.abs(lParams.y) + newSize / 2 + buttonWidth / 2 > SharedPreferences.getDisplayHeight() / 2) {
                if (isTop) {
                    lParams.y = -SharedPreferences.getDisplayHeight() / 2 + subButtonWidth;
                } else {
                    lParams.y = SharedPreferences.getDisplayHeight() / 2 - subButtonWidth;
                }
                mWindowManager.updateViewLayout(this, lParams);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = lParams.x;
                    initialY = lParams.y;
                    originalXPos = lParams.x;
                    originalYPos = lParams.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    // Moves under 20 pixels on both axes count as a tap, which toggles the fan
                    // through callOnClick without saving a position.
                    if (Math.abs(lParams.x - originalXPos) < 20
                            && Math.abs(lParams.y - originalYPos) < 20) {
                        v.callOnClick();
                        return false;
                    } else {
                        // A real drag is clamped first, so the saved position is the corrected one
                        // that later fan openings mirror against.
                        correctButtonPosition();
                        SharedPreferences.setLastButtonPositionX(lParams.x);
                        SharedPreferences.setLastButtonPositionY(lParams.y);
                        SharedPreferences.setButtonGravity(lParams.gravity);
                        return true;
                    }
                case MotionEvent.ACTION_MOVE:
                    lParams.x = initialX
                            + (int) (event.getRawX() - initialTouchX);
                    lParams.y = initialY
                            + (int) (event.getRawY() - initialTouchY);
                    // The band test shifts x by buttonsDistance: with 66 on a 1080-wide display,
                    // any window x below 294 counts as the left band.
                    getButtonScreenLocation((int) (lParams.x + buttonsDistance), lParams.y);
                    mWindowManager.updateViewLayout(this, lParams);
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Must run before the view is laid out; drags mutate this same params object and hand it back
     * to the WindowManager.
     */
    public void setParams(WindowManager.LayoutParams mParams, WindowManager mWm, ServiceNotification mPushService) {
        this.pushService = mPushService;
        lParams = mParams;
        mWindowManager = mWm;
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        // Each of the first three actions broadcasts an intent and then folds the fan back; the
        // record action also refreshes the icon from the recording flag as stored at that moment.
        switch (v.getId()) {
            case R.id.record:
                v.getContext().sendBroadcast(new Intent("screen.record.BUTTON_STOP"));
                changeIcon();
                closeSectorMenu();
                break;
            case R.id.gallery:
                v.getContext().sendBroadcast(new Intent("screen.record.BUTTON_GALLERY"));
                closeSectorMenu();
                break;
            case R.id.screenshot:
                v.getContext().sendBroadcast(new Intent("screen.record.BUTTON_SCREEN"));
                closeSectorMenu();
                break;
            case R.id.close:
                // Close removes this window and notifies the service, with no closing animation
                // because the view is gone.
                mWindowManager.removeView(this);
                pushService.removeButton();
                break;
        }
    }


}
