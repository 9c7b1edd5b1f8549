/*
 * Builds a slide-to-unlock control: a SeekBar the user drags from its start to its far end, over a
 * hidden background, with a title, subtitle, access indicator and close icon inflated from a
 * layout. Touch, seek and click listeners set up in init turn the progress into fades, padding and
 * thumb-icon movement. They report a full slide through onUnlock and a close tap through onClose.
 * The state field, written by setState with BluetoothProfile connection constants, decides which
 * of those effects run. setState also reloads labels and colours from preferences for the device
 * address held in the view's plain tag, and swipe plays the same slide without a touch.
 */
package eu.syderio.keychain.controls;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.syderio.blelayer.BleManager;
import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.App;
import eu.syderio.keychain.R;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.text.DateFormat;
import java.util.Date;

public class SlideToUnlock extends RelativeLayout {

    /**
     * Thumb-icon shrink started by connecting or disconnecting, kept so a later state change can
     * cancel it before it finishes.
     */
    private ObjectAnimator scalexAnim;
    private TextView title, subtitle;
    private ViewGroup info;
    private SeekBar seekbar;
    private OnUnlockListener listener;
    private View background;
    private Drawable track;
    /**
     * Intrinsic width of the chosen thumb drawable in pixels. It is the touch zone for starting a
     * drag, it is subtracted from the track width when placing the thumb icon, and half of it is
     * the rotation pivot.
     */
    private int thumbWidth;
    private ImageView slider_icon;
    private DateFormat dateFormat;
    private ImageView ivClose, ivThumbIcon;
    /**
     * Icon put back on the thumb when a state ends the spinning. setState overwrites it with the
     * device's icon whenever its preference lookups succeed.
     */
    private int iconResId;
    /**
     * Last state given to setState, a BluetoothProfile connection constant. The listeners read it
     * to choose fades and to allow closing.
     */
    private int state = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Callbacks from the control, each given this view. onUnlock is raised on a full user slide or
     * at the end of swipe.
     */
    public interface OnUnlockListener {
        void onUnlock(View v);

        void onClose(View v);
    }

    public SlideToUnlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public SlideToUnlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * A disabled SeekBar ignores drags. setState calls this last, so the expiry rule wins over the
     * state's own setting.
     */
    public void setSeekBarEnable(boolean enable) {
        seekbar.setEnabled(enable);
    }

    public SlideToUnlock(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * A zero id hides the indicator with GONE so it takes no space, and any other id is shown.
     */
    public void setAccessIndicator(int accessIndicatorId) {
        if (accessIndicatorId != 0) {
            slider_icon.setImageResource(accessIndicatorId);
            slider_icon.setVisibility(View.VISIBLE);
        } else {
            slider_icon.setVisibility(View.GONE);
        }
    }

    public void setThumbIconAlpha(float alpha) {
        ivThumbIcon.setAlpha(alpha);
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void setThumbColor(int color) {
        // Casts the current thumb, so this throws ClassCastException when the sliderThumb
        // attribute supplied a drawable that is not a GradientDrawable. setState's catch absorbs
        // that case.
        GradientDrawable thumb = (GradientDrawable) seekbar.getThumb();
        thumb.setColor(color);
    }

    public void setThumbIcon(int iconResId) {
        this.iconResId = iconResId;
        ivThumbIcon.setImageResource(iconResId);
    }

    public void setSubtitleText(String text) {
        subtitle.setText(text);
    }


    public void setOnUnlockListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    /**
     * Jumps straight to zero with no animation. onProgressChanged still runs and moves the text
     * and thumb icon back to their start.
     */
    public void reset() {
        seekbar.setProgress(0);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor the whole setup is skipped, so nothing is inflated and every view
        // field stays null. onMeasure repeats this guard.
        if (!isInEditMode()) {
            App app = App.getInstance();
            // Medium date and time in the app's locale, used for a time-limited key's subtitle.
            dateFormat =
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, app.getLocale());
            state = BluetoothProfile.STATE_DISCONNECTED;
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.slidetounlock_lt, this, true);

            info = (ViewGroup) findViewById(R.id.slider_info);

            title = (TextView) findViewById(R.id.slider_title);
            subtitle = (TextView) findViewById(R.id.slider_subtitle);
            seekbar = (SeekBar) findViewById(R.id.slider_seekbar);
            background = findViewById(R.id.slider_bg);
            ivClose = (ImageView) findViewById(R.id.ivClose);
            ivThumbIcon = (ImageView) findViewById(R.id.ivThumbIcon);
            slider_icon = (ImageView) findViewById(R.id.slider_icon);

            // Progress has 1000 steps, and the formulas in onProgressChanged divide by getMax, so
            // they scale with this value. The background starts hidden and fades in when a drag
            // begins.
            seekbar.setMax(1000);
            background.setAlpha(0f);

            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlideToUnlockView);
            String text = attributes.getString(R.styleable.SlideToUnlockView_sliderText);
            Drawable thumb = attributes.getDrawable(R.styleable.SlideToUnlockView_sliderThumb);
            // Without a sliderThumb attribute the packaged thumb drawable is used, so thumb is
            // non-null when its width is read.
            if (thumb == null) {
                thumb = getResources().getDrawable(R.drawable.slidetounlock_thumb);
            }
            track = attributes.getDrawable(R.styleable.SlideToUnlockView_sliderTrack);
            attributes.recycle();

            thumbWidth = thumb.getIntrinsicWidth();

            if (track != null) {
                background.setBackgroundDrawable(track);
            }

            if (text != null)
                title.setText(text);

            // setThumb can recompute the thumb offset from the new drawable, so the offset in
            // effect before is saved and put back.
            int thumboffset = seekbar.getThumbOffset();
            seekbar.setThumb(thumb);
            seekbar.setThumbOffset(thumboffset);

            // swallow gestures that do not start on the thumb
            seekbar.setOnTouchListener(new OnTouchListener() {
                // Set on each ACTION_DOWN and reused for the rest of the gesture, so a touch that
                // started off the thumb stays swallowed even after it moves over the thumb.
                boolean isInvalidMove = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean flag;

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Returning true consumes the event before the SeekBar sees it. With
                            // thumbWidth 100 px, a press at x 80 reaches the SeekBar, while a
                            // press at x 150 is swallowed along with the moves and release that
                            // follow it.
                            isInvalidMove = event.getX() > thumbWidth;
                            flag = isInvalidMove;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            flag = isInvalidMove;
                            break;

                        case MotionEvent.ACTION_UP:
                            flag = isInvalidMove;
                            break;

                        default:
                            // Other actions, such as ACTION_CANCEL, pass through so the SeekBar
                            // can end its tracking.
                            flag = false;
                            break;
                    }

                    return flag;
                }
            });


            ivClose.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing is possible only while connecting or connected, the states in which
                    // the close icon is shown.
                    if ((state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_CONNECTED) && listener != null) {
                        listener.onClose(SlideToUnlock.this);
                    }
                }
            });

            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar s) {

                    L.log(SlideToUnlock.class, "onStopTrackingTouch progress: %d", s.getProgress());
                    // The thumb springs back to zero over the platform's short animation time,
                    // whether or not the slide was complete.
                    ObjectAnimator anim = ObjectAnimator.ofInt(s, "progress", 0);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                    anim.start();

                    // Only a slide that reached the maximum counts as an unlock, so 999 of 1000 is
                    // treated as a plain release.
                    if (s.getProgress() >= s.getMax()) {
                        if (listener != null) {
                            listener.onUnlock(SlideToUnlock.this);
                        }
                    } else {
                        // The background fades back out only when disconnected. In the other states
                        // it stays shown.
                        if (state == BluetoothProfile.STATE_DISCONNECTED) {
                            anim = ObjectAnimator.ofFloat(background, View.ALPHA, 1f, 0f);
                            anim.setInterpolator(new AccelerateDecelerateInterpolator());
                            anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                            anim.start();
                        }
                    }
                }


                @Override
                public void onStartTrackingTouch(SeekBar s) {
                    L.log(SlideToUnlock.class, "onStartTrackingTouch progress: %d", s.getProgress());
                    // When connected the background is already fully shown.
                    if (state != BluetoothProfile.STATE_CONNECTED) {
                        // Fades the background in from fully hidden over the short animation time.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(background, View.ALPHA, 0f, 1f);
                        anim.setInterpolator(new AccelerateDecelerateInterpolator());
                        anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                        anim.start();
                    }
                }

                @Override
                public void onProgressChanged(SeekBar s, int progress, boolean isUser) {
                    L.log(SlideToUnlock.class, "onProgressChanged progress: %d", progress);

                    // percentage is the share of the track still ahead of the thumb: 1 at rest and
                    // 0 at the far end. At progress 250 of 1000 it is 0.75.
                    float percentage = ((float) s.getMax() - (float) progress) / (float) s.getMax();

                    // The text dims from full opacity to 0.3 as the thumb advances. At 0.75 the
                    // alpha is 0.3 + 0.525 = 0.825.
                    info.setAlpha(0.3f + 0.7f * percentage);
                    float sizedp = 90;
                    // 90 dp converted to pixels, for example 180 px at density 2.
                    float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizedp, getResources().getDisplayMetrics());

                    // The text block's left padding shrinks from the full 90 dp at rest to 28% of
                    // it at the end, keeping the text clear of the thumb. At 0.75 and 180 px it is
                    // (0.54 + 0.28) times 180, about 147 px.
                    info.setPadding((int) ((0.72 * size * percentage) + 0.28 * size), 0, 0, 0);

                    // The close icon is shown only in the states where closing works, and it
                    // vanishes over the first half of the slide: 0.75 gives 0.5, and 0.5 or less
                    // gives 0.
                    if (state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_CONNECTED)
                        ivClose.setAlpha(percentage < 0.5f ? 0f : 2f * (percentage - 0.5f));

                    LayoutParams params = (LayoutParams) ivThumbIcon.getLayoutParams();
                    // The thumb icon's left margin follows the thumb across the usable track. With
                    // a 600 px SeekBar and a 100 px thumb, progress 250 gives 500 times 0.25 = 125
                    // px, and requestLayout applies the new margin.
                    int m = (int) ((seekbar.getWidth() - thumbWidth) * (1f - percentage));
                    params.setMargins(m, 0, 0, 0);
                    ivThumbIcon.requestLayout();
                }

            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!isInEditMode()) {
            // The background is adjusted only when this view's height is wrap-content. It then
            // gets its height from the previous layout plus 3 dp, and before any layout getHeight
            // is 0, giving just 3 dp.
            if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
                ViewGroup.LayoutParams params = background.getLayoutParams();
                params.height = background.getHeight() + fromDpToPx(3);
            }
        }
    }

    public int fromDpToPx(int dp) {
        // Truncates toward zero, so 3 dp at density 1.5 is 4.5 px and returns 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    /**
     * Sets the visual mode for a Bluetooth connection state, then reloads title, colours, icon
     * and subtitle for the device whose address is this view's tag.
     */
    public synchronized void setState(int state) {

        L.log(getClass(), "setState from %s to %s", BleManager.getBluetoothConnectionStateName(this.state), BleManager.getBluetoothConnectionStateName(state));
        // Stored before the switch so the listeners and the connected check further down see the
        // new value.
        this.state = state;
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
            // Any other value gets the same reset as disconnected.
            default:
                // Cancelling the shrink also calls its onAnimationEnd, which swaps in the rotate
                // icon. For that reason the device icon is set again only after the cancels.
                if (scalexAnim != null)
                    scalexAnim.cancel();
                if (ivThumbIcon.getAnimation() != null)
                    ivThumbIcon.getAnimation().cancel();

                // clearAnimation removes the endless rotation set by connecting or disconnecting.
                ivThumbIcon.clearAnimation();
                ivThumbIcon.setScaleX(1f);
                ivThumbIcon.setImageResource(iconResId);

                if (background.getAnimation() != null)
                    background.getAnimation().cancel();

                if (ivClose.getAnimation() != null)
                    ivClose.getAnimation().cancel();

                // Disconnected leaves a ready slider, with the background and close icon hidden at
                // once rather than faded.
                seekbar.setEnabled(true);
                if (background.getAlpha() != 0)
                    background.setAlpha(0f);
                if (ivClose.getAlpha() != 0)
                    ivClose.setAlpha(0f);
                break;
            case BluetoothProfile.STATE_CONNECTING:
                // No dragging is allowed while connecting. The close icon and background fade in
                // together, while the thumb icon shrinks horizontally over the longer animation
                // time.
                seekbar.setEnabled(false);
                ObjectAnimator anim = ObjectAnimator.ofFloat(ivClose, View.ALPHA, 0f, 1f);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                anim.start();

                anim = ObjectAnimator.ofFloat(background, View.ALPHA, 0f, 1f);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                anim.start();
                scalexAnim = ObjectAnimator.ofFloat(ivThumbIcon, "scaleX", 1f, 0.2f);
                scalexAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                scalexAnim.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
                scalexAnim.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        L.logw(SlideToUnlock.class, "onAnimationEnd %b %b %b", animation.isPaused(), animation.isRunning(), animation.isStarted());
                        // When the shrink completes, the icon becomes the rotate drawable at full
                        // width, ready for the rotation. A cancel from a later state also lands
                        // here, which is why those states reset the icon afterwards.
                        ivThumbIcon.setImageResource(R.drawable.icon_rotate);
                        ivThumbIcon.setScaleX(1f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });


                // Half the thumb width, for example 101 >> 1 = 50. It is used for both pivot
                // coordinates in pixels, so the spin turns about the centre of a thumb-sized
                // square.
                float thumbCenter = thumbWidth >> 1;
                // Turns from 360 to 0 degrees, against the clockwise direction, once every 500 ms.
                // It starts after the long animation time, so it begins as the shrink ends, and
                // repeats until a later state clears it.
                Animation rot = new RotateAnimation(360, 0, thumbCenter, thumbCenter);
                rot.setInterpolator(new AccelerateDecelerateInterpolator());
                rot.setStartOffset(getResources().getInteger(android.R.integer.config_longAnimTime));
                rot.setDuration(500L);
                rot.setRepeatCount(Animation.INFINITE);
                rot.setRepeatMode(Animation.RESTART);
                rot.setFillAfter(false);
                ivThumbIcon.setAnimation(rot);

                scalexAnim.start();
                break;
            case BluetoothProfile.STATE_CONNECTED:
                // Uses the same cancel order as disconnected, so the rotate icon installed by the
                // cancel is replaced by the device icon.
                if (scalexAnim != null)
                    scalexAnim.cancel();
                if (ivThumbIcon.getAnimation() != null)
                    ivThumbIcon.getAnimation().cancel();


                ivThumbIcon.clearAnimation();
                ivThumbIcon.setScaleX(1f);
                ivThumbIcon.setImageResource(iconResId);
                seekbar.setEnabled(true);
                // The background and close icon are snapped to full opacity only when fully
                // hidden. A value between 0 and 1 is left to whatever fade is running.
                if (background.getAlpha() == 0f)
                    background.setAlpha(1f);
                if (ivClose.getAlpha() == 0f)
                    ivClose.setAlpha(1f);
                break;

            case BluetoothProfile.STATE_DISCONNECTING:
                // No dragging is allowed while disconnecting. Only the close icon fades out, and
                // the background keeps its current alpha. anim, thumbCenter and rot were declared
                // in the connecting case and are reused here, because all cases share one scope.
                seekbar.setEnabled(false);
                anim = ObjectAnimator.ofFloat(ivClose, View.ALPHA, 1f, 0f);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                anim.start();

                // Shrinks over the short animation time, not the long one used when connecting.
                scalexAnim = ObjectAnimator.ofFloat(ivThumbIcon, "scaleX", 1f, 0.2f);
                scalexAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                scalexAnim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                scalexAnim.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        L.logw(SlideToUnlock.class, "onAnimationEnd %b %b %b", animation.isPaused(), animation.isRunning(), animation.isStarted());
                        ivThumbIcon.setImageResource(R.drawable.icon_rotate);
                        ivThumbIcon.setScaleX(1f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });

                thumbCenter = thumbWidth >> 1;
                // This rotates the other way from connecting, and its delay matches this state's
                // shorter shrink.
                rot = new RotateAnimation(0, 360, thumbCenter, thumbCenter);
                rot.setInterpolator(new AccelerateDecelerateInterpolator());
                rot.setStartOffset(getResources().getInteger(android.R.integer.config_shortAnimTime));
                rot.setDuration(500L);
                rot.setRepeatCount(Animation.INFINITE);
                rot.setRepeatMode(Animation.RESTART);
                rot.setFillAfter(false);
                ivThumbIcon.setAnimation(rot);

                scalexAnim.start();
                break;
        }

        // Any exception here is printed and swallowed. The state visuals above stay in place, but
        // labels, colours and the slider's enable setting keep the values from earlier calls.
        // Causes include a missing plain tag, no socket while connected, or a thumb that is not a
        // GradientDrawable.
        try {
            PreferenceHelper pref = new PreferenceHelper(getContext());
            // The plain tag must hold the device address. The keyed tag set by swipe is separate
            // and does not affect it.
            String deviceAddress = getTag().toString();

            int accessType = pref.getAccessType(deviceAddress);
            String title = pref.getName(deviceAddress, deviceAddress);
            int color = Assets.getColor(pref.getColorPercentage(deviceAddress));
            // Defaults for a usable key: light text, an opaque thumb icon and an enabled slider.
            int titlecolor = 0xffffffff;
            int subtitlecolor = 0xb3ffffff;
            int iconId = pref.getIconId(deviceAddress);
            int iconResId = Assets.getIconResId(getContext(), iconId);
            float alpha = 1f;
            String subtitle;
            boolean enabled = true;
            int accessIndicatorId = 0;

            // Access type 2 gets the master key label and no indicator, and skips the expiry
            // checks.
            if (accessType == 2) {
                subtitle = getContext().getString(R.string.label_Master_key);
            } else if (pref.isExpired(deviceAddress) && !pref.isExpiredNow(deviceAddress)) {
                // An expired key greys out the whole control and disables the slider. This branch
                // needs isExpired to be true and isExpiredNow to be false.
                subtitle = getContext().getString(R.string.label_Expired_key);
                accessIndicatorId = R.drawable.ic_expired;
                titlecolor = 0x4dffffff;
                subtitlecolor = 0x4dffffff;
                color = 0xff565d6b;
                alpha = 0.3f;
                enabled = false;
            } else {
                boolean singleUse = pref.isSingleUse(deviceAddress);
                long expirationDate = pref.getExpirationDate(deviceAddress);
                // A single-use key wins over an expiration date. A positive date is taken as
                // milliseconds since the epoch, as Date expects, and zero or less means unlimited.
                if (singleUse) {
                    subtitle = getContext().getString(R.string.label_One_time_key);
                    accessIndicatorId = R.drawable.ic_one_time;
                } else if (expirationDate > 0) {
                    subtitle = dateFormat.format(new Date(expirationDate));
                    accessIndicatorId = R.drawable.ic_time_limited_14dp;
                } else {
                    subtitle = getContext().getString(R.string.label_Unlimited_key);
                    accessIndicatorId = R.drawable.ic_unlimited;
                }
            }

            // Only while connected, and only if the socket has open_close_mode set, the subtitle
            // gets the last open state. An int of 1 appends " - " and the opened label, and any
            // other value, or none, appends the closed label.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                BleManager.BleSocket socket = App.getInstance().getGateManager().getBleSocket(deviceAddress);
                if (socket.getBoolean("open_close_mode", false)) {
                    boolean openedState = socket.getInt("last_open_state", 0) == 1;
                    subtitle +=
                            " - " + getContext().getString(openedState ? R.string.label_Opened : R.string.label_Closed);
                }
            }

            // The labels, colours and icon are applied only after every lookup has succeeded, so a
            // failure above changes none of them.
            setTitleText(title);
            setThumbColor(color);
            // This overwrites the iconResId field, so later resets when disconnected or connected
            // restore this device's icon.
            setThumbIcon(iconResId);
            setTitleTextColor(titlecolor);
            setSubtitleTextColor(subtitlecolor);
            setThumbIconAlpha(alpha);
            setSubtitleText(subtitle);
            setAccessIndicator(accessIndicatorId);
            // This comes last so that an expired key disables the slider even after the
            // disconnected and connected states have enabled it.
            setSeekBarEnable(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setSubtitleTextColor(int subtitlecolor) {
        subtitle.setTextColor(subtitlecolor);
    }

    public void setTitleTextColor(int titlecolor) {
        title.setTextColor(titlecolor);
    }

    /**
     * Plays a full slide without a touch: progress runs to the maximum, then springs back. No user
     * gesture is involved, so onStartTrackingTouch and onStopTrackingTouch do not run, and this
     * method raises the background fade and onUnlock itself. onProgressChanged still moves the
     * text and icon.
     */
    public void swipe() {
        ObjectAnimator anim;
        anim = ObjectAnimator.ofInt(seekbar, "progress", seekbar.getMax());
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The background fades in from 0 whatever the state, and nothing here fades it
                // back out.
                ObjectAnimator anim = ObjectAnimator.ofFloat(background, View.ALPHA, 0f, 1f);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                anim.start();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Springs back to zero, as after a user slide.
                ObjectAnimator anim = ObjectAnimator.ofInt(seekbar, "progress", 0);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                anim.start();
                // Marks the callback as coming from swipe: during onUnlock the keyed tag holds
                // "swipe", and it is cleared afterwards so a later user slide sees null. Because
                // the tag is keyed, the device address in the plain tag is untouched.
                SlideToUnlock.this.setTag(R.id.slider_title, "swipe");
                if (listener != null) {
                    listener.onUnlock(SlideToUnlock.this);
                }

                SlideToUnlock.this.setTag(R.id.slider_title, null);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        anim.start();
    }
}
