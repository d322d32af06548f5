/*
 * Draws a horizontal track with seven evenly spaced spots and a pointer bitmap above them, showing
 * a seven-entry window over a longer list of BreakPoint items. initViewPoint chooses which seven
 * entries are shown and which slot the pointer marks. Each spot is drawn raised when its entry is
 * artificial, and setPositionChange can toggle that flag afterwards. nowSeekBarPosition fills the
 * track in proportion to progress, and setSpecialCount shifts the pointer off its slot. Touches
 * are consumed without changing state, and onDraw paints everything from the fields these methods
 * set.
 */
package com.fenromex.story.mobile.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.BreakPoint;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;

/**
 * 调节节点时使用
 */
public class MyTestSeekBar  extends View {
    private ArrayList<BreakPoint> mArrayList;
    private Paint mPaint;
    /**
     * One flag per visible slot, true when the spot is drawn raised; index i is slot i from the
     * left.
     */
    boolean[] mBooleen = new boolean[7];
    private Canvas canvas;
    private Bitmap perTopBitmap;
    private Bitmap perPointBitmap_write;
    private Bitmap perPointBitmap_red;
    private Bitmap moveSelectBitMap;
    /**
     * Taken from the measure spec sizes in onMeasure; every slot position in onDraw derives from
     * width.
     */
    private int  width, height;

    private int cur_sections = 0;

    private int downX =0;
    private int downY =0;
    private int upX =0;
    private int upY =0;
    private int moveX = 0;
    private int moveY = 0;
    private int perWidth = 0;
    private int perHeigh = 0;
    /**
     * A slot from 0 to 6 within the visible window, not an index into mArrayList.
     */
    int nowCount = 0;//当前选择节点
    /**
     * Absolute list index of the rightmost artificial entry found in the window by initViewPoint,
     * or the value last given to setNowCountInAll.
     */
    int nowRecommendCount = 0;
    private int[] colors = {0xFFDF5600, 0x33000000};
    /**
     * -1 keeps the pointer on its slot; any other value moves it left by the amount computed in
     * onDraw.
     */
    private int specialCount = -1;
    /**
     * Fraction of the track drawn in colors[0]; the rest shows colors[1].
     */
    private float nowSeekBarPo = 0;
    private Bitmap spot_on ;
    private Bitmap spot ;

    public MyTestSeekBar(Context context) {
        this(context, null);
    }
    public MyTestSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MyTestSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint(Paint.DITHER_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(3);

        BitmapFactory.Options options=new BitmapFactory.Options();
        // RGB_565 keeps no alpha channel and uses two bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
         spot_on = BitmapFactory.decodeResource(getResources(), R.drawable.spot_on,options);
        spot = BitmapFactory.decodeResource(getResources(), R.drawable.spot,options);
        perPointBitmap_red = BitmapFactory.decodeResource(getResources(), R.drawable.imag_point_no_line,options);
    }

    public void initData(ArrayList<BreakPoint> arrayList) {
        // A null argument keeps the previous list, so a non-null list must be set before
        // initViewPoint or setNowCount run.
        if (arrayList != null)
            mArrayList = arrayList;
        invalidate();
    }

    public void setSpecialCount(int specialCount) {
        this.specialCount = specialCount;
        invalidate();
    }

    /**
     * 初始化nowCount指针位置及升起相邻的同颜色节点。
     * @param nowPoint count
     */
    public void initViewPoint(int nowPoint) {
        LogUtil.e("nowpoint:" + nowPoint);
        specialCount = -1;
        int beginCount = 0;
        // The first three indexes map directly to slots 0 to 2, with the window starting at entry
        // 0.
        if (nowPoint < 3) {//首节点
            if (nowPoint == 0) {
                nowCount = 0;
            } else if(nowPoint ==1){
                nowCount = 1;
            }else if (nowPoint == 2) {
                nowCount = 2;
            }

        } else {
            // Within the last three entries the window is pinned to the end of the list, with
            // beginCount equal to size-7, and the pointer takes slots 4 to 6. For a size of 10 and
            // nowPoint 8, beginCount is 3 and nowCount is 5, since entry 8 is the sixth of entries
            // 3 to 9.
            if(nowPoint>mArrayList.size()-4){
                nowCount = 3;
                beginCount = mArrayList.size()-7;
                if ( nowPoint== mArrayList.size()-3){
                    nowCount = 4;
                }else if (nowPoint == mArrayList.size()-2){
                    nowCount = 5;
                }else if(nowPoint ==mArrayList.size()-1){
                    nowCount = 6;
                }

            }else{
                //中以点为基准
                beginCount = nowPoint -3;
                // Any other point sits in the middle slot. For example, nowPoint 5 gives
                // beginCount 2, so entries 2 to 8 are shown with entry 5 in slot 3.
                nowCount = 3;
            }
        }
        LogUtil.e("nowCount:" + nowCount);
        LogUtil.e("mArrayList:" + mArrayList.size());
        // Reads entries beginCount to beginCount+6, so the list must hold at least seven entries.
        // nowRecommendCount ends on the rightmost artificial entry in the window and keeps its old
        // value when none is artificial.
        for (int i = 0; i < 7; i++) {
            mBooleen[i] = mArrayList.get(beginCount + i).getIsArtificial() == 0 ?
                    false : true;//mBooleen 只是用于显示middle 7 个节点
            if (mBooleen[i]) {
                nowRecommendCount = beginCount + i;
                LogUtil.e("测试----seek bar :"+i +",is Artificial "+mBooleen[i]);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every action, so the view receives the whole gesture, but none of the
        // cases changes any state.
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }


    public void setPositionChange(int moveSelect) {
        // moveSelect must be a slot index from 0 to 6.
        if (mBooleen[moveSelect]) {
            mBooleen[moveSelect] = false;
        } else {
            mBooleen[moveSelect] = true;
        }
        invalidate();
    }

    private void responseTouch(int x, int y) {
        // Splits the width, minus one spot, into twelve steps and places slot boundaries at odd
        // steps plus half a spot. With a width of 1240 and a 40-pixel spot, step is 100 and
        // halfSpot is 20, so an x of 250 lies between 120 and 320 and selects slot 1. An x of zero
        // or less leaves nowCount unchanged.
        int step = (width - spot_on.getWidth())/12;
        int halfSpot = spot_on.getWidth()/2;
        if(x>0 && x<step+halfSpot){
            nowCount =0 ;
        }else if(step+halfSpot <=x && x < step*3+halfSpot){
            nowCount = 1;
        }else if(step*3+halfSpot <=x && x < step*5+halfSpot){
            nowCount = 2;
        }else if(step*5+halfSpot <=x && x < step*7+halfSpot){
            nowCount = 3;
        }else if(step*7+halfSpot <=x && x < step*9+halfSpot){
            nowCount = 4;
        }else if(step*9+halfSpot <=x && x < step*11+halfSpot){
            nowCount = 5;
        }else if(step*11+halfSpot <=x){
            nowCount = 6;
        }
        invalidate();
    }


    public int getNowCount() {
        return nowCount;//根据当前选择是否属于7节点的哪一个。决定区分是属于这7个节点中的哪一个，还是单独的。
    }

    /**
     * 调整指针位置
     * @param nowCount 以调整到相应的位置
     * @return 是否调整成功
     */
    public boolean setNowCount(int nowCount) {
        boolean mReturn =true;
        this.specialCount =-1;
        LogUtil.e("调整指针：" + nowCount);
        // Maps an absolute index to a slot the same way initViewPoint does, but leaves the window
        // and spot flags untouched. For a list of 10, index 1 gives slot 1, index 5 gives slot 3
        // and index 8 gives slot 5. A negative index, or one at or past the list size, returns
        // false with nowCount unchanged, though specialCount is still reset.
        if(nowCount>-1 && nowCount<3 ){
            this.nowCount = nowCount;
            invalidate();
        }else if (nowCount>2 && nowCount < mArrayList.size()){
            if(nowCount>2 && nowCount < mArrayList.size()-3){
                this.nowCount = 3;
            }else if (nowCount == mArrayList.size()-3){
                this.nowCount =4;
            }else if (nowCount == mArrayList.size()-2){
                this.nowCount =5;
            }else if (nowCount == mArrayList.size()-1){
                this.nowCount =6;
            }
            invalidate();
        }else{
            mReturn =false;
        }
        return mReturn;
    }
    public int getNowCountInAll() {
        return nowRecommendCount;
    }

    public void setNowCountInAll(int nowRecommendCount) {
        this.nowRecommendCount = nowRecommendCount;
    }

    /**
     * 获取下一个推荐点
     * @param count
     */
    public void setNextRecommendPoint(int count) {
        // Recentres the window on the first artificial entry after count; if there is none, the
        // view stays as it is.
        for (int i =count+1;i<mArrayList.size();i++){
            if (mArrayList.get(i).getIsArtificial()!=0){
                LogUtil.e("i "+i);
                    initViewPoint(i);
                break;
            }
        }
    }
    /**
     * 获取上一个推荐点
     * @param count
     */
    public void setBeforeRecommendPoint(int count) {
        // The same search, running backwards from count-1 down to index 0.
        for (int i =count-1;i>=0;i--){
            if (mArrayList.get(i).getIsArtificial()!=0){
                initViewPoint(i);
                break;
            }
        }
    }


    /**
     * @param current 当前位置
     * @param allTime 总刻度
     */
    public void nowSeekBarPosition(int current, int allTime) {
        // Uses float division, so an allTime of zero yields Infinity or NaN instead of throwing.
        nowSeekBarPo = (float) current/allTime;
        invalidate();
    }

    public void setResponseOnTouch(ResponseOnTouch responseOnTouch) {
        this.responseOnTouch = responseOnTouch;
    }

    private MyTestSeekBar.ResponseOnTouch responseOnTouch;

    public void setProgress(int progress) {
        cur_sections = progress;
        invalidate();
    }

    public interface ResponseOnTouch {//最终接口
        void onTouchResponse(int progress);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are used as given whatever the measure mode, so the view takes the full
        // size its parent offers.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        width = widthSize ;
        height = heightSize;
        widthSize /= 1080;
        heightSize /= 1920;
        setMeasuredDimension(width, height);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPaint == null) {
            LogUtil.e("---------空" );
            mPaint = new Paint(Paint.DITHER_FLAG);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(3);
        }
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);//设置为填充模式 才能完成填充
        mPaint.setAlpha(0);//设置色彩透明度 0-  透明
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);
        mPaint.setAlpha(255);//恢复图画透明度
        mPaint.setColor(colors[1]);
        //初始化进度条：
        LogUtil.e("spot_on:"+spot_on);
        LogUtil.e("spot_on:"+spot_on.getHeight());
        // Spots start one spot height down, below the band where the pointer is drawn at y 0. The
        // track runs at 1.5 spot heights, through the vertical centre of the spots.
        int spotTop = (spot_on.getHeight()) ;
        int lineHeight = spot_on.getHeight()*3/2 ;
        canvas.drawLine(0, lineHeight, width, lineHeight, mPaint);
        mPaint.setColor(colors[0]);
        // The coloured overlay spans width times nowSeekBarPo, so a fraction of 0.5 colours the
        // left half of the track.
        canvas.drawLine(0, lineHeight, width * nowSeekBarPo, lineHeight, mPaint);


        for (int i = 0; i < 7; i++) {
            if(mBooleen[i]){//长点
                // Slot centres are at (2i+1)·(width/14); a width of 1400 puts them at 100, 300 and
                // so on up to 1300. Both bitmaps are offset by half of spot_on's width.
                canvas.drawBitmap(spot_on, (i*2+1)*(width/14) - (spot_on.getWidth()/2), spotTop , mPaint);
            }else{//删除点
                canvas.drawBitmap(spot, (i*2+1)*(width/14) - (spot_on.getWidth()/2), spotTop , mPaint);

            }
            if (i == 6) {//尾节点
                if(mBooleen[i] ){

                }else{

                }
            } else {
                if(mBooleen[i] ){

                }else{

                }
            }
        }
        //根据当前选择画出指针节点位置。
        LogUtil.e("on draw "+nowCount);
        int spotw = spot_on.getWidth()/2;
        // With specialCount set, the offset becomes a quarter of the spot width plus width/14.
        // Compared with the normal case, this moves the pointer left by width/14 minus a quarter
        // of the spot width.
        if(specialCount!= -1){
            spotw = spotw/2 + (width/14);
        }else{
            spotw = spot_on.getWidth()/2;
        }
        // Slots 0 to 2 use their own centres. Above 3, slots 4 to 6 use theirs, and any larger
        // value falls back to slot 3's centre. Exactly 3 draws at width/2, which equals
        // 7·(width/14) up to integer rounding.
        if(nowCount < 3){
            canvas.drawBitmap(perPointBitmap_red, (nowCount*2 + 1)*(width/14) - (spotw), 0, mPaint);
        }else if(nowCount > mBooleen.length-4){
            int temCount = 3 ;
            if (nowCount ==mBooleen.length-3){
                temCount = 4;
            }else if( nowCount == mBooleen.length-2){
                temCount = 5;
            }else if(nowCount == mBooleen.length-1){
                temCount = 6;
            }
            canvas.drawBitmap(perPointBitmap_red, (temCount*2 + 1)*(width/14) - (spotw), 0, mPaint);
        }else{//按照中间点处理
            canvas.drawBitmap(perPointBitmap_red, width/2 - spotw, 0, mPaint);

        }
    }
}
