/*
 * A square-ish character card that stacks four bitmaps (frame or selected frame, portrait, name
 * ribbon and name image) with one shared matrix, and flips between selected and unselected each
 * time a touch is released. The layout's name attribute picks which portrait and name drawables to
 * load. Measuring sizes the view from the frame bitmap and builds the matrix from the portrait's
 * height. Drawing reuses that matrix, so onMeasure must run before onDraw. Bitmaps are held only
 * weakly, and each use decodes the resource again if the reference has been cleared.
 */
package se.quaveren.kabooom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class KaboomCharView extends View {

  /**
   * Black paint set up in initView; the drawing code shown never uses it.
   */
  private Paint textPaint;

  /**
   * Weak references let the bitmaps be collected under memory pressure, which is why every reader
   * checks get() and decodes again on null.
   */
  private WeakReference<Bitmap> icon;
  private WeakReference<Bitmap> name;
  private WeakReference<Bitmap> ribbon;
  private WeakReference<Bitmap> frame;
  private WeakReference<Bitmap> highlight;

  /*
   * Matrix used for scaling and positioning the images.
   */
  private Matrix mMatrix;
  /**
   * Flipped on each ACTION_UP; it chooses between the highlight and frame bitmaps when drawing.
   */
  private boolean selected = false;
  /**
   * Drawable ids found from the name attribute; both stay 0 when the view is built without
   * attributes.
   */
  int iconresource;
  int nameresource;

  public KaboomCharView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(context, attrs);
  }

  public KaboomCharView(Context context) {
    this(context, null);
  }

  public KaboomCharView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void initView(Context context, AttributeSet attrs) {
    this.highlight = new WeakReference<Bitmap>(BitmapFactory.decodeResource(
        getContext().getResources(), R.drawable.character_frame_selected));
    this.frame = new WeakReference<Bitmap>(BitmapFactory.decodeResource(
        getContext().getResources(), R.drawable.character_frame));
    this.ribbon = new WeakReference<Bitmap>(BitmapFactory.decodeResource(
        getContext().getResources(), R.drawable.character_name_ribbon));

    textPaint = new Paint();
    textPaint.setColor(Color.BLACK);

    // The name attribute of KaboomCharClass picks the drawables. For example, value "x"
    // loads "character_portrait_x" and "character_name_x". Without attrs, iconresource and
    // nameresource stay 0.
    if( attrs != null ) {
      TypedArray attributes = context.obtainStyledAttributes( attrs, R.styleable.KaboomCharClass );
      String namestr = attributes.getString( R.styleable.KaboomCharClass_name );
      iconresource =
          getResources().getIdentifier( "character_portrait_"+namestr, "drawable",
                                        "se.quaveren.kabooom" );
      this.icon = new WeakReference<Bitmap>(
          BitmapFactory.decodeResource( getContext().getResources(), iconresource ) );
      nameresource = getResources().getIdentifier( "character_name_"+namestr, "drawable",
                                                   "se.quaveren.kabooom" );
      this.name = new WeakReference<Bitmap>(
          BitmapFactory.decodeResource( getContext().getResources(), nameresource ) );

      // A TypedArray must be recycled once read so it can be reused.
      attributes.recycle();
    }
  }

  /**
   * The icon is decoded again here if its reference was cleared, and the layout preview (edit
   * mode) always loads a fixed drawable as the icon.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = measureWidth(widthMeasureSpec);
    int height = measureHeight(heightMeasureSpec);
    if (this.icon == null || this.icon.get() == null) {
      this.icon = new WeakReference<Bitmap>(
          BitmapFactory.decodeResource( getContext().getResources(), iconresource ) );
    }
    if( this.isInEditMode() ) {
      this.icon = new WeakReference<Bitmap>(
          BitmapFactory.decodeResource( getResources(), R.drawable.character_name_sweetie ));
    }

    // ratio = view height / icon height, so the icon fills the height. For example, height 200
    // with a 400px icon gives 0.5; height 600 with the same icon gives 1.5.
    float ratio = (float) height / icon.get().getHeight();

    // A new matrix on each measure pass, so a later layout with a new size replaces the scale and
    // offset used by onDraw.
    mMatrix = new Matrix();
    mMatrix.postScale(ratio, ratio);
    // The scaled icon is centred horizontally.
    mMatrix.postTranslate((width / 2) - (icon.get().getWidth() * ratio / 2), 0);

    setMeasuredDimension(width, height);
  }

  /**
   * The frame's pixel width is the preferred width, decoded again if its reference was cleared.
   */
  private int measureWidth(int measureSpec) {
    int preferred;
    if (this.frame == null || this.frame.get() == null) {
      this.frame = new WeakReference<Bitmap>(BitmapFactory.decodeResource(
          getContext().getResources(), R.drawable.character_frame));
    }
    if( this.isInEditMode() ) {
      this.frame = new WeakReference<Bitmap>(
          BitmapFactory.decodeResource( getResources(), R.drawable.character_frame ));
    }
    preferred = frame.get().getWidth();

    return getMeasurement(measureSpec, preferred);
  }

  /**
   * Same as measureWidth but using the frame's pixel height as the preferred size.
   */
  private int measureHeight(int measureSpec) {
    int preferred;
    if (this.frame == null || this.frame.get() == null) {
      this.frame = new WeakReference<Bitmap>(BitmapFactory.decodeResource(
          getContext().getResources(), R.drawable.character_frame));
    }
    if( this.isInEditMode() ) {
      this.frame = new WeakReference<Bitmap>(
          BitmapFactory.decodeResource( getResources(), R.drawable.character_frame ));
    }
    preferred = frame.get().getHeight();

    return getMeasurement(measureSpec, preferred);
  }

  /**
   * Picks the size by spec mode. With a preferred 400: EXACTLY 500 gives 500, AT_MOST 300 gives
   * 300, AT_MOST 600 gives 400, and UNSPECIFIED gives 400.
   */
  private int getMeasurement(int measureSpec, int preferred) {
    int specSize = MeasureSpec.getSize(measureSpec);
    int measurement;

    switch (MeasureSpec.getMode(measureSpec)) {
      case MeasureSpec.EXACTLY:
        // The size of this view has been given.
        measurement = specSize;
        break;
      case MeasureSpec.AT_MOST:
        // Take the minimum of the preferred size and what
        // we were told to be.
        measurement = Math.min(preferred, specSize);
        break;
      default:
        measurement = preferred;
        break;
    }

    return measurement;
  }

  /**
   * Only ACTION_UP changes state, so a tap flips the selection once; the return value is left to
   * View's own handling.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getAction();
    switch( action ) {
      case MotionEvent.ACTION_UP:
        selected = !selected;
        invalidate();
        break;
    }

    return super.onTouchEvent(event);
  }

  /**
   * Reports this view's toggled flag rather than View's own selected state, so setSelected does
   * not change what this returns.
   */
  @Override
  public boolean isSelected() {
    return selected;
  }

  /**
   * All layers are drawn with mMatrix, so each is scaled by the icon's height ratio and shifted by
   * the icon's centring offset; the order frame, icon, ribbon, name puts the name on top.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    // Anti-aliasing and bitmap filtering smooth the scaled bitmaps; the layout preview skips the
    // filter.
    if( !this.isInEditMode() ) {
      canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
          | Paint.FILTER_BITMAP_FLAG));
    }

    // Draw the frame
    if( selected ) {
      if (this.highlight.get() == null) {
        this.highlight = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getContext()
            .getResources(), R.drawable.character_frame_selected));
      }
      canvas.drawBitmap(this.highlight.get(), mMatrix, null);
    } else {
      if (this.frame.get() == null) {
        this.frame = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getContext()
            .getResources(), R.drawable.character_frame));
      }
      canvas.drawBitmap(this.frame.get(), mMatrix, null);
    }

    // Draw the character image
    if (this.icon.get() == null) {
      this.icon = new WeakReference<Bitmap>(
          BitmapFactory.decodeResource( getContext().getResources(), iconresource ) );
    }

    if( this.isInEditMode() ) {
      this.icon = new WeakReference<Bitmap>(
          BitmapFactory.decodeResource( getResources(), R.drawable.character_portrait_butch ));
    }
    canvas.drawBitmap(this.icon.get(), mMatrix, null);

    // Draw the name ribbon
    if (this.ribbon.get() == null) {
      this.ribbon = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getContext()
          .getResources(), R.drawable.character_name_ribbon));
    }
    canvas.drawBitmap(this.ribbon.get(), mMatrix, null);

    // Draw the name
    if (this.name.get() == null) {
      this.name = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getContext().getResources(),
          nameresource));
    }
    if( this.isInEditMode() ) {
      this.name = new WeakReference<Bitmap>(
          BitmapFactory.decodeResource( getResources(), R.drawable.character_name_butch ));
    }
    canvas.drawBitmap(this.name.get(), mMatrix, null);

    super.onDraw(canvas);
  }

  /**
   * Only a weak reference is kept, so the caller must hold the bitmap; once cleared, onDraw
   * decodes iconresource again in its place.
   */
  public void setIcon(Bitmap icon) {
    this.icon = new WeakReference<Bitmap>(icon);
  }

}
