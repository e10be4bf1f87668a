/*
 * Draws a round progress indicator inside the largest centred square that fits the padded view. In
 * determinate mode it draws a tinted circle outline with the percentage as centred text; in
 * indeterminate mode it draws a tinted loader bitmap that a self-rescheduling runnable rotates in
 * 22.5-degree steps. onSizeChanged computes the square's bounds and centre, which the layout
 * helpers, draw methods and invalidateBounds all read, and the draw methods return early until
 * their paints, bitmap and matrix exist. Changes to progress, range, mode or tint recompute only
 * what they affect and then redraw the square. SavedState carries the mode, text and tint across
 * state saving.
 */
package com.assaabloy.stg.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public class AaProgressBar extends ProgressBar {

  public AaProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    // The tint falls back to black when the layout sets none; recycling in finally releases the
    // array even if reading throws.
    TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.styleableAttrs, 0, 0);
    try {
      setTint(styledAttrs.getColor(StyleableAttrs.tintAttrIndex, resolveColor(context, android.R.color.black)));
    } finally {
      styledAttrs.recycle();
    }

    styledAttrs = context.getTheme().obtainStyledAttributes(attrs, new int[] { android.R.attr.indeterminate }, 0, 0);
    try {
      // A layout that omits the indeterminate attribute gets the spinning loader.
      setIndeterminate(styledAttrs.getBoolean(0, true));
    } finally {
      styledAttrs.recycle();
    }

    if (indeterminate) {
      postOnAnimation(animationRunnable);
    } else {
      updateProgressText();
    }
  }

  private Paint getCirclePaint() {
    if (circlePaint == null) {
      circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      circlePaint.setStyle(Paint.Style.STROKE);
    }
    return circlePaint;
  }

  private Bitmap getIndeterminateBitmap() {
    if (indeterminateBitmap == null) {
      indeterminateBitmap = createIndeterminateBitmap();
    }
    return indeterminateBitmap;
  }

  private Paint getTextPaint() {
    if (textPaint == null) {
      textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTypeface(loadTypeface(FontResources.fontResource));
    }
    return textPaint;
  }

  private void updateProgressText() {
    int min = 0;
    // getMin exists only from API 26, so on older versions the minimum is taken as 0.
    if (Build.VERSION.SDK_INT >= 26) {
      min = getMin();
    }
    int max = getMax();
    int current = getProgress();
    String text = "100";
    // Progress at or past max, or a range where min is not below max, shows 100. Otherwise the
    // value is scaled into 0..100 and truncated: for example, min 0, max 200 and progress 50 give
    // 100*50/200 = 25.
    if (current < max && min < max) {
      if (current <= min) {
        text = "0";
      } else {
        text = Integer.toString(100 * (current - min) / (max - min));
      }
    }
    progressText = text;
  }

  /**
   * Rasterizes the loader once at its intrinsic size, and updateIndeterminateMatrix later scales
   * it to the square. Bitmap.createBitmap rejects a drawable without a positive intrinsic width
   * and height.
   */
  private Bitmap createIndeterminateBitmap() {
    Context context = getContext();
    Drawable drawable = ContextCompat.getDrawable(context, LoaderResources.loaderDrawable);
    if (drawable == null) {
      throw new IllegalStateException("Unable to find loader drawable " + LoaderResources.loaderDrawable);
    }

    Bitmap bitmap =
        Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  private static int resolveColor(Context context, int colorResource) {
    return context.getResources().getColor(colorResource);
  }

  private Typeface loadTypeface(int resourceId) {
    try {
      return ResourcesCompat.getFont(getContext(), resourceId);
    } catch (Resources.NotFoundException e) {
      return null;
    }
  }

  public int getTint() {
    return tint;
  }

  private void invalidateBounds() {
    invalidate(drawLeft, drawTop, drawRight, drawBottom);
  }

  @Override
  public boolean isIndeterminate() {
    return indeterminate;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (indeterminate) {
      drawIndeterminate(canvas);
    } else {
      drawDeterminate(canvas);
    }
  }

  private void drawDeterminate(Canvas canvas) {
    Paint circlePaint = this.circlePaint;
    Paint textPaint = this.textPaint;
    if (circlePaint == null || textPaint == null) {
      // onSizeChanged() hasn't been called yet
      return;
    }

    // Half the square's side less half the stroke keeps the whole stroke inside the square: a side
    // of 200 with stroke 10 gives radius 100 - 5 = 95.
    float radius = centerX - drawLeft - circlePaint.getStrokeWidth() / 2;
    canvas.drawCircle(centerX, centerY, radius, this.circlePaint);

    String progressText = this.progressText;
    if (progressText == null) {
      progressText = "0";
    }
    canvas.drawText(progressText, centerX, textBaseline, textPaint);
  }

  private void drawIndeterminate(Canvas canvas) {
    // onSizeChanged() hasn't been called yet
    Bitmap bitmap = indeterminateBitmap;
    Matrix matrix = indeterminateMatrix;
    // circlePaint carries the tint colour filter, so drawing the bitmap with it tints the loader
    // too.
    Paint paint = circlePaint;
    if (bitmap == null || matrix == null || paint == null) {
      return;
    }

    canvas.drawBitmap(bitmap, matrix, paint);
  }

  private float rotationAngle = 0;
  private int frameIndex = 0;
  /**
   * Sixteen frames of 22.5 degrees make one full turn lasting 500 ms in total. The short delays in
   * the middle make the spin speed up and then slow down.
   */
  private static final long[] frameDelays = new long[] { 51, 45, 40, 34, 28, 23, 17, 12, 12, 17, 23, 28, 34, 40, 45, 51, };

  private final Runnable animationRunnable = new Runnable() {

    @Override
    public void run() {
      // Once the view turns determinate, the runnable stops rescheduling itself;
      // setIndeterminate(true) posts it again.
      if (indeterminate) {
        rotationAngle += 22.5;
        if (rotationAngle >= 360) {
          rotationAngle -= 360;
        }
        int currentFrameIndex = frameIndex;
        postOnAnimationDelayed(this, frameDelays[currentFrameIndex]);
        frameIndex = (currentFrameIndex + 1) % frameDelays.length;
        updateIndeterminateMatrix();
        invalidateBounds();
      }
    }

  };

  private void refreshProgress() {
    if (!indeterminate) {
      updateProgressText();
      invalidateBounds();
    }
  }

  private void computeDeterminateLayout() {
    Paint circlePaint = getCirclePaint();
    Paint textPaint = getTextPaint();

    // The stroke is 5 percent of the square's side, so a side of 200 gives 10.
    float strokeWidth = (drawRight - drawLeft) * 0.05f;
    circlePaint.setStrokeWidth(strokeWidth);

    // The text is measured at size 200 and scaled so that its ascent is 45 percent of the square's
    // height. With a height of 100 and an ascent of -150 at size 200, the size becomes 200*45/150
    // = 60.
    float fontSize = 200;
    float targetFontSize = (drawBottom - drawTop) * 0.45f;
    textPaint.setTextSize(fontSize);
    fontSize = fontSize * targetFontSize / -textPaint.ascent();
    textPaint.setTextSize(fontSize);

    Rect rect = new Rect();
    // Centring the bounds of "100" on centerY gives a fixed baseline, so the text does not move as
    // the digits change.
    textPaint.getTextBounds("100", 0, 3, rect);
    textBaseline = centerY - rect.centerY();
  }

  private void updateIndeterminateMatrix() {
    Bitmap bitmap = getIndeterminateBitmap();
    Matrix matrix = indeterminateMatrix;
    if (matrix == null) {
      indeterminateMatrix = matrix = new Matrix();
    }
    // setScale replaces any earlier transform, so each call rebuilds the matrix. It fits the
    // bitmap to the square, moves it into place, then rotates it about the square's centre.
    matrix.setScale((float) (drawRight - drawLeft) / bitmap.getWidth(), (float) (drawBottom - drawTop) / bitmap.getHeight());
    matrix.postTranslate(drawLeft, drawTop);
    matrix.postRotate(rotationAngle, centerX, centerY);
  }

  @Override
  public void onRestoreInstanceState(Parcelable parcelable) {
    SavedState ss = (SavedState) parcelable;
    super.onRestoreInstanceState(ss.getSuperState());
    // Switching to determinate recomputes the text from progress, so the saved text is applied
    // afterwards to override it.
    setIndeterminate(ss.indeterminate);
    progressText = ss.progressText;
    setTint(ss.tint);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable parcelable = super.onSaveInstanceState();

    SavedState ss = new SavedState(parcelable);
    ss.indeterminate = isIndeterminate();
    ss.progressText = progressText;
    ss.tint = getTint();

    return ss;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    int drawLeft = getPaddingLeft();
    int drawTop = getPaddingTop();
    int drawWidth = w - drawLeft - getPaddingRight();
    int drawHeight = h - drawTop - getPaddingBottom();
    // For example, a 300x200 padded area gives diff 50 and a 200x200 square from x 50 to 250 with
    // its centre at (150, 100).
    if (drawWidth > drawHeight) {
      int diff = (drawWidth - drawHeight) / 2;
      drawLeft += diff;
      drawWidth = drawHeight;
    } else if (drawWidth < drawHeight) {
      int diff = (drawHeight - drawWidth) / 2;
      drawTop += diff;
      drawHeight = drawWidth;
    }

    this.drawLeft = drawLeft;
    this.drawTop = drawTop;
    this.drawRight = drawLeft + drawWidth;
    this.drawBottom = drawTop + drawHeight;
    centerX = (drawRight + drawLeft) / 2f;
    centerY = (drawTop + drawBottom) / 2f;

    if (indeterminate) {
      updateIndeterminateMatrix();
    } else {
      computeDeterminateLayout();
    }
  }

  @Override
  public void setIndeterminate(boolean indeterminate) {
    if (this.indeterminate != indeterminate) {
      this.indeterminate = indeterminate;
      // Before the first onSizeChanged the bounds are all zero; onSizeChanged recomputes this
      // layout once a size is known.
      if (indeterminate) {
        updateIndeterminateMatrix();
        postOnAnimation(animationRunnable);
      } else {
        computeDeterminateLayout();
        updateProgressText();
      }
      invalidateBounds();
    }
  }

  @Override
  public void setMax(int maximum) {
    super.setMax(maximum);
    refreshProgress();
  }

  @Override
  public void setMin(int minimum) {
    super.setMin(minimum);
    refreshProgress();
  }

  @Override
  public void setProgress(int progress) {
    super.setProgress(progress);
    refreshProgress();
  }

  @Override
  public void setProgress(int progress, boolean animate) {
    // The animate flag is ignored, and the progress always jumps straight to the new value.
    super.setProgress(progress, false);
    refreshProgress();
  }

  public void setTint(int tint) {
    this.tint = tint;
    Paint circlePaint = getCirclePaint();
    // SRC_IN keeps the alpha of what is drawn and replaces its colour with the tint, for both the
    // circle stroke and the loader bitmap.
    circlePaint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));

    Paint textPaint = getTextPaint();
    textPaint.setColor(tint);
    invalidateBounds();
  }

  /**
   * Adds the mode, the percentage text and the tint to the state that ProgressBar saves.
   */
  private static class SavedState extends BaseSavedState {

    boolean indeterminate;
    String progressText;
    int tint;

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };

    SavedState(Parcelable parcel) {
      super(parcel);

    }

    /**
     * The fields are read in the same order writeToParcel writes them; the boolean travels as an
     * int.
     */
    private SavedState(Parcel source) {
      super(source);

      indeterminate = readBoolean(source);
      progressText = source.readString();
      tint = source.readInt();
    }

    private static boolean readBoolean(Parcel source) {
      return source.readInt() != 0;
    }

    private static void writeBoolean(Parcel target, boolean value) {
      target.writeInt(value ? 1 : 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      writeBoolean(dest, indeterminate);
      dest.writeString(progressText);
      dest.writeInt(tint);
    }

  }

  private Paint circlePaint;
  private Paint textPaint;
  private Bitmap indeterminateBitmap;
  /**
   * Stays null until the first determinate computation, and drawDeterminate shows "0" until then.
   */
  private String progressText;
  private boolean indeterminate;
  private Matrix indeterminateMatrix;
  private int tint;

  /**
   * These are the square's edges in view pixels, set only by onSizeChanged.
   */
  private int drawLeft;
  private int drawTop;
  private int drawRight;
  private int drawBottom;
  private float centerX;
  private float centerY;
  private float textBaseline;
}
