/*
 * Draws a pie chart with a raised look. First it stacks one-pixel-shifted copies of the pie,
 * shaded dark at the sides, to form its edge. Then it paints flat slices on top. setData gives the
 * items and a total, and each slice sweeps 360 × value / total degrees. Height is derived from
 * width during measuring, so the chart keeps a fixed shape when the parent allows.
 */
package pl.lorratec.explorer.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import pl.lorratec.explorer.R;

public class PieChartView extends View {

  private List<PieChartItem> mDataArray;
  private int width;
  /**
   * Angle in degrees where the first slice starts; Canvas angles run clockwise from three o'clock.
   */
  private static final float START_INC = 30;
  /**
   * Edge height in pixels: 30 with the one-argument constructor, otherwise the thickness attribute
   * or 25.
   */
  private int pieThickness = 30;
  private final float ratio = 0.55f;
  private final int minWidth = 100;
  private final int minHeight = (int) (minWidth * ratio);
  /**
   * Divisor for every slice's sweep; values are taken as parts of this number.
   */
  private int total;

  public interface PieChartItem {

    public String getLabel();

    public float getValue();

    public int getColor();
  }

  public PieChartView(Context context) {
    super(context);
  }

  public PieChartView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PieChartView, 0, 0);
      pieThickness = a.getDimensionPixelSize(R.styleable.PieChartView_thickness, 25);
      a.recycle();
    }
    setDrawingCacheEnabled(true);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int chartWidth = measureWidth(widthMeasureSpec);
    int chartHeight = measureHeight(heightMeasureSpec);
    setMeasuredDimension(chartWidth, chartHeight);
  }

  /**
   * Exact specs are used as given. Otherwise the width is at least 100, then capped by an AT_MOST
   * limit: AT_MOST 80 gives 80, and UNSPECIFIED 0 gives 100.
   */
  private int measureWidth(int measureSpec) {
    int result;
    int mode = MeasureSpec.getMode(measureSpec);
    int size = MeasureSpec.getSize(measureSpec);
    if (mode == MeasureSpec.EXACTLY) {
      result = size;
    } else {
      if (size > minWidth) {
        result = size;
      } else {
        result = minWidth;
      }
      if (mode == MeasureSpec.AT_MOST) {
        result = Math.min(result, size);
      }
    }
    width = result;
    return result;
  }

  /**
   * Uses the width stored by measureWidth, so onMeasure must measure width first; a non-exact spec
   * with width 400 gives 220, capped by an AT_MOST limit.
   */
  private int measureHeight(int measureSpec) {
    int result;
    int mode = MeasureSpec.getMode(measureSpec);
    int size = MeasureSpec.getSize(measureSpec);
    if (mode == MeasureSpec.EXACTLY) {
      result = size;
    } else {
      result = (int) (width * ratio);
      if (mode == MeasureSpec.AT_MOST) {
        result = Math.min(result, size);
      }
    }
    return result;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (mDataArray != null) {
      Paint mLinePaints = new Paint();
      Paint drop = new Paint();
      Paint mShadow = new Paint();
      mShadow.setShadowLayer(5.0f, 0.0f, 1.0f, Color.BLACK);
      mLinePaints.setAntiAlias(true);
      mLinePaints.setStyle(Paint.Style.STROKE);
      mLinePaints.setColor(Color.BLACK);
      mLinePaints.setStrokeWidth(.5f);
      int right = getWidth();
      int left = 0;
      int top = 0;
      int bottom = getHeight();
      int paddingLeft = getPaddingLeft();
      int paddingRight = getPaddingRight();
      int paddingTop = getPaddingTop();
      int paddingBottom = getPaddingBottom();
      int topMargin = paddingTop;
      int leftMargin = paddingLeft;
      int rightMargin = paddingRight;
      int bottomMargin = paddingBottom;
      // Oval for the top face, with its bottom raised by the edge height.
      RectF mOvals = new RectF(left + leftMargin, top + topMargin, right - rightMargin, bottom - bottomMargin - pieThickness);

      drop.setAntiAlias(true);
      int[] lgColors = new int[3];
      drop.setDither(true);
      drop.setStyle(Paint.Style.FILL);
      drop.setDither(true);
      //draw border
      for (int k = 1; k <= pieThickness; k++) {
        float start = START_INC;
        RectF r = new RectF(left + leftMargin, top + topMargin + pieThickness - k, right - rightMargin, bottom - bottomMargin - k);
        if (k == 1) {
          canvas.drawArc(r, 0, 360, true, mShadow);
        }
        for (int i = 0; i < mDataArray.size(); i++) {
          PieChartItem item = mDataArray.get(i);
          float[] hsv = new float[3];
          int darkercolor = item.getColor();
          Color.colorToHSV(darkercolor, hsv);
          // Darkens the slice to 60% brightness, so V 1.0 becomes 0.6; the horizontal gradient
          // runs dark, true color, dark to shade the edge.
          hsv[2] *= 0.6f;
          lgColors[1] = item.getColor();
          darkercolor = Color.HSVToColor(hsv);
          lgColors[0] = darkercolor;
          lgColors[2] = darkercolor;
          LinearGradient lg;
          lg = new LinearGradient(r.left, r.top / 2, r.right, r.top / 2, lgColors, null, Shader.TileMode.CLAMP);
          drop.setShader(lg);
          // Float division, since getValue is a float: value 25 with total 100 sweeps 90 degrees.
          float sweep = 360 * (item.getValue() / total);
          canvas.drawArc(r, start, sweep, true, drop);
          start += sweep;
        }
      }

      // Top face: shader removed and each slice filled with its plain color over the edge layers.
      float start = START_INC;
      drop.setShader(null);
      for (int i = 0; i < mDataArray.size(); i++) {
        PieChartItem item = mDataArray.get(i);
        drop.setColor(item.getColor());
        float sweep = 360 * (item.getValue() / total);
        canvas.drawArc(mOvals, start, sweep, true, drop);
        start += sweep;
      }
    }
  }

  /**
   * Copies the items into a new list, so later changes to the caller's list do not alter the
   * chart, and requests a redraw.
   */
  public <T extends PieChartItem> void setData(List<T> data, int total) {
    mDataArray = new ArrayList<>();
    mDataArray.addAll(data);
    this.total = total;
    invalidate();
  }

}
