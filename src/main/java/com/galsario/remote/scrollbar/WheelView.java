/*
 * Draws a strip of repeated tick characters as one StaticLayout and slides it along its axis as
 * the user drags or flings, reporting each pixel step to change listeners. setOrientation must
 * come before setWitdhAndHeight, which sizes the text and fills the tick array; the first onDraw
 * then builds the paint, shadows and layout lazily. Drags feed doScroll directly, or in accelerate
 * mode through a 50 ms Timer that posts to mHandler. Flings run a Scroller that animationHandler
 * messages poll step by step. doScroll keeps only the remainder of the offset within one tick
 * spacing, and finishScrolling resets it to zero and drops the layout so it is rebuilt.
 */
package com.galsario.remote.scrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.galsario.remote.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WheelView extends View {
    /**
     * Shadow gradient colors are one hue whose alpha falls from half to a quarter to fully
     * transparent, so each shadow fades toward the middle of the view.
     */
    private static final int[] SHADOWS_COLORS = new int[]{0x8000B9FF, 0x4000B9FF, 0x0000B9FF};
    /**
     * Base inset in dp. Drawing code adds 1 to 6 to it, so the insets range from 6 to 11 dp.
     */
    private static final int OFFSET = 5;   //控件内元素偏移量
    /**
     * Positions are integers, so with a value of 1 a fling is snapped only once its current
     * position equals its final one.
     */
    private static final int MIN_DELTA_FOR_SCROLLING = 1;  //距离终点小于此值时停止滚动
    private TextPaint itemsPaint;

    /**
     * Text color including alpha. onDraw overwrites it on every frame: brighter while touched and
     * fainter otherwise.
     */
    private int ITEMS_TEXT_COLOR = 0x99000000;
    /**
     * Text size in pixels, read only when the paint is first created; setWitdhAndHeight replaces
     * it with a dp-based size.
     */
    private float text_size = 15;

    private Mode mMode = Mode.NORMAL;
    private Context mContext;
    private TimerTask mTask;
    private Timer mTimer;
    /**
     * Pixels per timer tick in accelerate mode. onScroll writes it and the TimerTask reads it on
     * each run.
     */
    private int value;

    //1为竖直方向，0为水平方向
    private int orientation = 1;
    /**
     * Tick characters, one per visible item, filled by setWitdhAndHeight. While it is null, touch
     * input is ignored.
     */
    private String[] adapter = null;
    private int itemsWidth = 0;
    private int visibleItems = 0;

    boolean isCyclic = true;
    /**
     * True from a down event until the matching up or cancel. onDraw uses it to show or hide the
     * shadows and to switch backgrounds.
     */
    private boolean isTouch = false;

    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;
    private StaticLayout itemsLayout;
    private GestureDetector gestureDetector;
    private Scroller scroller;
    /**
     * Last Scroller Y read by animationHandler. It is reset to 0 when a fling starts, because
     * every fling starts at 0.
     */
    private int lastScroll;
    /**
     * Remainder of the scroll position along the axis, in pixels. doScroll keeps it within one
     * tick spacing either side of zero.
     */
    private int scrollingOffset;
    /**
     * Guards the start and end notifications, so listeners see one start and one end per scroll
     * however many steps lie between.
     */
    private boolean isScrollingPerformed;

    private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();
    /**
     * Receives TimerTask messages on the thread that built the view, so doScroll and invalidate do
     * not run on the Timer thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            doScroll(msg.arg1);
        }

        ;
    };

    public WheelView(Context context) {
        super(context);
        initData(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initData(context);
    }

    /**
     * Concatenates the first visibleItems tick characters into the single string that the layout
     * draws.
     */
    private String buildText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < visibleItems; i++)
            text.append(adapter[i]);
        return text.toString();
    }

    private void clearMessages() {
        animationHandler.removeMessages(MESSAGE_SCROLL);
    }

    /**
     * Rebuilds the layout when none exists or the existing one is wider than requested. The 0.38
     * spacing multiplier packs lines to 38 percent of normal spacing, which matches the divisor
     * used in setWitdhAndHeight.
     */
    private void createLayouts(int width) {
        if ((this.itemsLayout == null) || (this.itemsLayout.getWidth() > width))
            this.itemsLayout = new StaticLayout(buildText(), this.itemsPaint, width, Layout.Alignment.ALIGN_NORMAL, 0.38F, 0.0F, false);
    }

    /**
     * Adds delta, then strips whole tick spacings so only the remainder stays. With spacing 20,
     * offset 5 and delta 37, the sum 42 holds two spacings and leaves 2. Truncating division keeps
     * negative sums negative, so -42 leaves -2. Listeners receive the raw delta, not the number of
     * ticks passed.
     */
    private void doScroll(int delta) {
        this.scrollingOffset = (delta + this.scrollingOffset);
        //将移动后的总偏移量scrollingOffset与itemHeight相除，获得实际移动的item数目
        int offset = this.scrollingOffset / getItemSpace();
        this.scrollingOffset -= offset * getItemSpace();
        notifyChangingListeners(delta);
        invalidate();
        // value is the view length along the axis minus a 6 dp inset at each end.
        int value = 0;
        if (orientation == 1) {
            value = getHeight() - Math.round(getPixByDP(OFFSET + 1)) * 2;
        } else if (orientation == 0) {
            value = getWidth() - Math.round(getPixByDP(OFFSET + 1)) * 2;
        }
        if (this.scrollingOffset > value)
            this.scrollingOffset = (this.scrollingOffset % value + value);
    }

    /**
     * Shifting the canvas by the remainder along the scroll axis is what makes the ticks appear to
     * move. save and restore keep the shift from reaching the shadows.
     */
    private void drawItems(Canvas canvas) {
        canvas.save();
        if (orientation == 1) {
            canvas.translate(0.0F, this.scrollingOffset);
        } else if (orientation == 0) {
            canvas.translate(this.scrollingOffset, 0.0F);
        }
        this.itemsPaint.setColor(ITEMS_TEXT_COLOR);
        this.itemsPaint.drawableState = getDrawableState();
        this.itemsLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * The top or left shadow covers the first third of the view and the bottom or right shadow the
     * last third, inset from the edges. For a height of 300 px the vertical bounds split at 100
     * and 200, with integer division dropping any fraction.
     */
    private void drawShadows(Canvas canvas) {
        if (orientation == 1) {
            int x = Math.round(getPixByDP(OFFSET + 2));
            int y = Math.round(getPixByDP(OFFSET + 1));
            this.topShadow.setBounds(x, y, getWidth() - x, getHeight() / 3);
            this.bottomShadow.setBounds(x, getHeight() / 3 * 2, getWidth() - x, getHeight() - y);
        } else if (orientation == 0) {
            int x = Math.round(getPixByDP(OFFSET + 1));
            int y = Math.round(getPixByDP(OFFSET + 2));
            this.topShadow.setBounds(x, y, getWidth() / 3, getHeight() - y);
            this.bottomShadow.setBounds(getWidth() / 3 * 2, y, getWidth() - x, getHeight() - y);
        }
        this.topShadow.draw(canvas);
        this.bottomShadow.draw(canvas);
    }

    //获取字体高度
    private int getFontHeight(float fontSize) {
        // Height is descent minus ascent, rounded up. Ascent is negative, so for example ascent
        // -26.5 and descent 7 give 34.
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    //获取分割线的间距
    private int getItemSpace() {
        if (orientation == 1) {
            //滚动区域的高度除以可显示的条目数目即为分割线的间距
            return this.itemsLayout.getHeight() / visibleItems;
        } else if (orientation == 0) {
            // The horizontal layout's width is the itemsWidth passed to createLayouts, so spacing
            // is itemsWidth over the tick count, e.g. 300 px over 25 ticks gives 12 px.
            return this.itemsLayout.getWidth() / visibleItems;
        }
        return 0;
    }

    //获取像素点，根据DP值
    private float getPixByDP(int value) {
        // Converts dp to pixels by display density; at density 2, 6 dp becomes 12 px.
        return (value * mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Shared by all three constructors. Paint, shadows and layout wait for the first draw, since
     * they depend on orientation and text size set later.
     */
    private void initData(Context context) {
        mContext = context;
        //整合触摸事件
        gestureDetector = new GestureDetector(context, gestureListener);
        //关闭长按事件
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
    }

    /**
     * Each object is made only while null, so the orientation and text size in effect at the first
     * draw fix the shadow direction and text size from then on.
     */
    private void initResourcesIfNecessary() {
        if (this.itemsPaint == null) {
            this.itemsPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            this.itemsPaint.setTextSize(this.text_size);
        }
        if (this.topShadow == null) {
            if (orientation == 1) {
                this.topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, SHADOWS_COLORS);
            } else if (orientation == 0) {
                this.topShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, SHADOWS_COLORS);
            }
            this.topShadow.setCornerRadius(15);
        }

        if (this.bottomShadow == null) {
            if (orientation == 1) {
                this.bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, SHADOWS_COLORS);
            } else if (orientation == 0) {
                this.bottomShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, SHADOWS_COLORS);
            }
            this.bottomShadow.setCornerRadius(15);
        }
        setBackgroundResource(R.drawable.wheel_bg);
    }

    /**
     * Dropping the layout makes the next onDraw rebuild it, and zeroing the offset returns the
     * ticks to their rest position.
     */
    private void invalidateLayouts() {
        this.itemsLayout = null;
        this.scrollingOffset = 0;
    }

    //清除旧消息后发送下一条动画消息
    private void setNextMessage(int message) {
        // Removing queued scroll messages first keeps at most one animation chain polling the
        // Scroller.
        clearMessages();
        animationHandler.sendEmptyMessage(message);
    }

    private void startScrolling() {
        // Only the first drag step of a scroll reports the start; later steps find the flag
        // already set.
        if (!this.isScrollingPerformed) {
            this.isScrollingPerformed = true;
            notifyScrollingListenersAboutStart();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        this.changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        this.scrollingListeners.add(listener);
    }

    /**
     * Runs on drag release when no fling is active, and at the end of a fling animation. Listeners
     * hear the end before the offset resets.
     */
    void finishScrolling() {
        if (this.isScrollingPerformed) {
            notifyScrollingListenersAboutEnd();
            this.isScrollingPerformed = false;
        }
        invalidateLayouts();
        invalidate();
    }

    protected void notifyChangingListeners(int delta) {
        // Listeners get the pixel delta in the order they were added. The lists accept duplicates,
        // so a listener added twice is called twice.
        for (OnWheelChangedListener listener : changingListeners)
            listener.onChanged(this, delta);
    }

    protected void notifyScrollingListenersAboutEnd() {
        for (OnWheelScrollListener listener : scrollingListeners)
            listener.onScrollingFinished(this);
    }

    protected void notifyScrollingListenersAboutStart() {
        for (OnWheelScrollListener listener : scrollingListeners)
            listener.onScrollingStarted(this);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layout is null on the first draw and after every reset, so resources and layout are
        // built here before the touch state picks colors, shadow alpha and background.
        if (this.itemsLayout == null) {
            initResourcesIfNecessary();
            createLayouts(this.itemsWidth);
        }
        if (isTouch) {
            ITEMS_TEXT_COLOR = 0x99000000;
            topShadow.setAlpha(255);
            bottomShadow.setAlpha(255);
            setBackgroundResource(R.drawable.wheel_bg);
        } else {
            ITEMS_TEXT_COLOR = 0x50000000;
            topShadow.setAlpha(0);
            bottomShadow.setAlpha(0);
            setBackgroundResource(R.drawable.wheel_bg_translucence);
        }
        // Items are drawn only once a positive width is set, inside a dp inset. The shadows are
        // drawn after the restore, outside that inset.
        if (this.itemsWidth > 0) {
            canvas.save();
            if (orientation == 1) {
                canvas.translate(getPixByDP(OFFSET + 3), getPixByDP(OFFSET + 1));
            } else if (orientation == 0) {
                canvas.translate(getPixByDP(OFFSET + 6), getPixByDP(OFFSET + 4));
            }
            drawItems(canvas);
            canvas.restore();
        }
        drawShadows(canvas);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (this.adapter == null)
            //如果未设置数据源，则不允许做滚动处理
            return true;
        // The gesture detector consumes an up event only through a fling or a tap, and onFling
        // returns false. Returning true for every event keeps the whole gesture coming to this
        // view. A drag that ends without a fling (or is cancelled) finishes its scroll here; a
        // fling finishes when its animation ends.
        if (!this.gestureDetector.onTouchEvent(event) && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            isTouch = false;
            invalidate();
            if (scroller.isFinished())
                finishScrolling();
            // Cancelling both the task and the timer stops the periodic steps. Nulling them lets
            // the next down and drag create fresh ones.
            if (mMode == Mode.ACCELERATE) {
                if (mTask != null) {
                    mTask.cancel();
                    mTask = null;
                }
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        }
        return true;
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        this.changingListeners.remove(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        this.scrollingListeners.remove(listener);
    }

    public void setInterpolator(Interpolator interpolator) {
        // Stops any fling still running on the old Scroller before replacing it with one that uses
        // the given interpolator.
        this.scroller.forceFinished(true);
        this.scroller = new Scroller(getContext(), interpolator);
    }

    public void setOrientation(int orientation) {
        // Must be set before setWitdhAndHeight and before the first draw, since both branch on it.
        this.orientation = orientation;
    }

    public void setWitdhAndHeight(int width, int height) {
        // Sizes are in dp. For vertical at density 2 and height 116, the usable length is 200 px;
        // if the font height were 30 px, the pitch is 11.4 px and 17 ticks fit. The horizontal
        // count uses the font height of a 14 dp size, though text is drawn at 10 dp.
        if (orientation == 1) {
            text_size = getPixByDP(14);
            itemsWidth = Math.round(getPixByDP(width - 14));
            visibleItems = (int) ((getPixByDP(height - 16)) / (getFontHeight(text_size) * 0.38F));
        } else if (orientation == 0) {
            text_size = getPixByDP(10);
            itemsWidth = Math.round(getPixByDP(width - 16));
            visibleItems = (int) (itemsWidth / (getFontHeight(getPixByDP(14)) * 0.38F));
        }
        // A fresh array plus the layout reset makes the next draw rebuild the strip at the new
        // size.
        adapter = new String[visibleItems];
        for (int i = 0; i < visibleItems; i++) {
            if (orientation == 1) {
                adapter[i] = "一";
            } else if (orientation == 0) {
                adapter[i] = "│";
            }
        }

        invalidateLayouts();
        invalidate();
    }

    private Handler animationHandler = new Handler() {
        // Polls the Scroller once per message. A fling starts at 0 with negated velocity, so a
        // downward finger moves toward negative Y. If currY reaches -40, delta is 0 - (-40) = 40,
        // scrolling 40 px the way the finger moved.
        public void handleMessage(android.os.Message message) {
            //更新Scroller类动画的当前值
            WheelView.this.scroller.computeScrollOffset();
            int currY = WheelView.this.scroller.getCurrY();
            //获取上次滚动距离，减去本次滚动距离，即为本次时间间隔内的距离
            int delta = WheelView.this.lastScroll - currY;
            WheelView.this.lastScroll = currY;
            if (delta != 0)
                WheelView.this.doScroll(delta);
            // Stopping the Scroller near the end makes this message end the chain through
            // finishScrolling.
            if (Math.abs(currY - WheelView.this.scroller.getFinalY()) < MIN_DELTA_FOR_SCROLLING) {
                currY = WheelView.this.scroller.getFinalY();
                WheelView.this.scroller.forceFinished(true);
            }
            if (!WheelView.this.scroller.isFinished()) {
                //动画未结束，继续发送消息
                WheelView.this.animationHandler.sendEmptyMessage(message.what);
            } else
                WheelView.this.finishScrolling();
        }
    };

    private final int MESSAGE_SCROLL = 0;

    //手势监听
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        //点击屏幕的那一刻，直接停止滚动
        @Override
        public boolean onDown(MotionEvent e) {
            isTouch = true;
            invalidate();
            // Accelerate mode needs a Timer ready before onScroll schedules on it. A touch during
            // a scroll stops the fling and drops its pending messages.
            if (mMode == Mode.ACCELERATE) {
                mTimer = new Timer();
            }
            if (isScrollingPerformed) {
                scroller.forceFinished(true);
                clearMessages();
                return true;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Horizontal flings also run on the Scroller's Y axis, so animationHandler reads only
            // currY. Velocity is halved and negated, so 1000 px/s becomes -500, with unbounded
            // range.
            lastScroll = 0;
            if (orientation == 1) {
                scroller.fling(0, 0, 0, (int) -velocityY / 2, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
            } else if (orientation == 0) {
                scroller.fling(0, 0, 0, (int) -velocityX / 2, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
            setNextMessage(MESSAGE_SCROLL);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            startScrolling();
            if (mMode == Mode.NORMAL) {
                if (orientation == 1) {
                    // distanceY is previous minus current position, so negating it follows the
                    // finger: moving down 8 px gives distanceY -8 and doScroll(8).
                    doScroll((int) -distanceY);
                } else if (orientation == 0) {
                    doScroll((int) -distanceX);
                }
            } else if (mMode == Mode.ACCELERATE) {
                // Speed comes from the total displacement since the down event, divided by 30 and
                // rounded, so 95 px gives 3 px per tick. Each drag step updates it while the
                // single task keeps reading it.
                int value = 0;
                if (orientation == 1) {
                    value = (int) (e2.getY() - e1.getY());
                } else if (orientation == 0) {
                    value = (int) (e2.getX() - e1.getX());
                }
                WheelView.this.value = Math.round(value / 30f);
                // One task per gesture, created on the first drag step. It runs at once and then
                // every 50 ms on the Timer made in onDown, posting the step to mHandler.
                if (mTask == null) {
                    mTask = new TimerTask() {

                        @Override
                        public void run() {
                            Message message = new Message();
                            message.arg1 = WheelView.this.value;
                            mHandler.sendMessage(message);
                        }
                    };
                    mTimer.scheduleAtFixedRate(mTask, 0, 50);
                }
            }
            return false;
        }

    };

    /**
     * NORMAL follows the finger step by step, while ACCELERATE scrolls continuously at a speed set
     * by drag distance.
     */
    private enum Mode {
        NORMAL, ACCELERATE;
    }
}
