package lannevio.bouyomi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

// Provides a touch gesture aware ImageView
public class PageView extends AppCompatImageView {

  /**
   * displayRect is where the bitmap is drawn, in view coordinates. fitted is true while a fit is in
   * effect and false after any zoom, and the fit methods only run while it is false.
   */
  private float viewAspect = 1.0f, imageAspect = 1.0f;
  private RectF viewRect = new RectF(), imageRect = new RectF(), displayRect = new RectF();
  private boolean fitted = false;
  private GestureDetector gestureDetector;        // Detector for gestures
  private ScaleGestureDetector scaleDetector;     // Detector for scale gestures

  public PageView(Context context) { this(context, null); }

  public PageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

  public PageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Gesture detectors are created only when the pager activity is set. Otherwise construction
    // stops here and they stay null.
    if (CatalogManager.getInstance().pagerActivity == null) { return; }
    gestureDetector = new GestureDetector(CatalogManager.getInstance().pagerActivity, new GestureListener());
    scaleDetector = new ScaleGestureDetector(CatalogManager.getInstance().pagerActivity, new ScaleListener());
    this.setScaleType(ScaleType.MATRIX);    // To enable manual manipulation
  }

  /**
   * Grows displayRect by 1.75 around the view center, then shifts it by twice the tap's offset
   * from center, so the tapped area moves toward the middle.
   */
  private void zoomAt(float x, float y) {
    final float scale = 1.75f, centerX = viewRect.left + (viewRect.right - viewRect.left) / 2, centerY = viewRect.top + (viewRect.bottom - viewRect.top) / 2;
    float width = (displayRect.right - displayRect.left) * scale, height = (displayRect.bottom - displayRect.top) * scale;
    displayRect.left = centerX - width / 2;
    displayRect.right = centerX + width / 2;
    displayRect.top = centerY - height / 2;
    displayRect.bottom = centerY + height / 2;
    // Example: with a view spanning 0..1000 and a tap at x=300, the shift is +400.
    displayRect.left += (centerX - x) * 2;
    displayRect.right += (centerX - x) * 2;
    displayRect.top += (centerY - y) * 2;
    displayRect.bottom += (centerY - y) * 2;
    // Clamping can take back part of the shift near the image edges.
    this.clampToView();
    this.fitted = false;   // Fit dimension subject to change after zoom action
  }

  // Scale bitmap to fill the view's height, centered horizontally
  private void fitToHeight() {
    if (fitted) { return; }   // No need, dimension not reset by user action
    displayRect.top = viewRect.top;
    displayRect.bottom = viewRect.bottom;
    float centerX = viewRect.left + (viewRect.right - viewRect.left) / 2;
    // This is half the width at the image's aspect. For example, a height of 2000 at aspect 0.7
    // gives 700 on each side of center.
    float width = (displayRect.bottom - displayRect.top) * imageAspect / 2;
    displayRect.left = centerX - width;
    displayRect.right = centerX + width;
    fitted = true;
    this.applyMatrix();
  }

  // Scale bitmap to fill the view's width
  private void fitToWidth() {
    if (fitted) { return; }   // No need, dimension not reset by user action

    // Portrait preference: center bitmap vertically within the view
    if (this.isPortrait()) {
      displayRect.left = viewRect.left;
      displayRect.right = viewRect.right;
      float centerY = viewRect.top + (viewRect.bottom - viewRect.top) / 2;
      // This is half the height at the image's aspect. For example, a width of 1080 at aspect 0.7
      // gives about 771 above and below center.
      float height = (displayRect.right - displayRect.left) / imageAspect / 2;
      displayRect.top = centerY - height;
      displayRect.bottom = centerY + height;

    // Otherwise, align bitmap with the view's top edge
    } else {
      displayRect.left = viewRect.left;
      displayRect.right = viewRect.right;
      // Tall pages start at their top edge and are scrolled downward from there.
      float height = (displayRect.right - displayRect.left) / imageAspect;
      displayRect.top = viewRect.top;     // Fill and align left and top edges with the view
      displayRect.bottom = viewRect.top + height;
    }
    // Marking the fit stops further fit calls from resetting the position until the next zoom.
    fitted = true;
    this.applyMatrix();
  }

  // Return true if the reader orientation preference is Landscape
  private boolean isLandscape() {
    return CatalogManager.getInstance().getPreference("reader_orientation").equals("Landscape");
  }

  // Return true if the reader orientation preference is Portrait
  private boolean isPortrait() {
    return CatalogManager.getInstance().getPreference("reader_orientation").equals("Portrait");
  }

  // Apply matrix transformation to bitmap image based on user action
  private void applyMatrix() {
    Matrix mtx = this.getImageMatrix();
    // CENTER keeps the bitmap's aspect. If displayRect has a different shape, the image is
    // centered inside it.
    mtx.setRectToRect(imageRect, displayRect, Matrix.ScaleToFit.CENTER);
    this.setImageMatrix(mtx);
    this.invalidate();
  }

  // Scroll bitmap image within the boundaries of the view
  private void clampToView() {
    // Size is kept as is; only the position changes.
    float imgWidth = displayRect.right - displayRect.left, imgHeight = displayRect.bottom - displayRect.top;
    float viewWidth = viewRect.right - viewRect.left, viewHeight = viewRect.bottom - viewRect.top;

    // Bitmap is larger than view: Check that edges fall within view boundaries
    if (imgWidth >= viewWidth) {
      // When the image is at least as wide as the view, only one edge can leave a gap, and the
      // opposite edge moves by the same amount. Example: with the view at 0..1000, a display at
      // 200..1400 becomes 0..1200.
      if (displayRect.right < viewRect.right) {
        float difference = Math.abs(displayRect.right - viewRect.right);
        displayRect.right = viewRect.right;
        displayRect.left += difference;
      } else if (displayRect.left > viewRect.left) {
        float difference = Math.abs(displayRect.left - viewRect.left);
        displayRect.left = viewRect.left;
        displayRect.right -= difference;
      }

    // Bitmap is smaller than view: Center bitmap within view boundary
    } else {
      float centerX = viewRect.left + viewWidth / 2;
      displayRect.left = centerX - imgWidth / 2;
      displayRect.right = centerX + imgWidth / 2;
    }

    // Bitmap is taller than view: Check that edges fall within view boundaries
    if (imgHeight >= viewHeight) {
      if (displayRect.top > viewRect.top) {
        float difference = Math.abs(displayRect.top - viewRect.top);
        displayRect.top = viewRect.top;
        displayRect.bottom -= difference;
      } else if (displayRect.bottom < viewRect.bottom) {
        float difference = Math.abs(displayRect.bottom - viewRect.bottom);
        displayRect.bottom = viewRect.bottom;
        displayRect.top += difference;
      }

    // Bitmap is shorter than view: Center bitmap vertically
    } else {
      float centerY = viewRect.top + viewHeight / 2;
      displayRect.top = centerY - imgHeight / 2;
      displayRect.bottom = centerY + imgHeight / 2;
    }
  }

  /* PUBLIC METHODS */

  // Indicate whether user can use gestures to scroll page
  public boolean canScrollPage() {
    // Returning true lets the pager take the swipe as a page turn. In Landscape that holds while a
    // fit is in effect or the image is no wider than the view. In other orientations it holds only
    // while fitted.
    if (this.isLandscape()) {
      if (fitted) { return true; }
      return displayRect.right - displayRect.left <= viewRect.right - viewRect.left;
    } else {
      return fitted;
    }
  }

  // Reset image scale
  public void toggleFit() {
    // Portrait: an image wider than the view fills the width, otherwise the height. Landscape with
    // a wider image fills the height. Every other case fills the width, top-aligned unless
    // Portrait. Does nothing while a fit is already in effect.
    if (this.isPortrait()) {
      if (imageAspect > viewAspect) { this.fitToWidth(); } else { this.fitToHeight(); }
    } else {
      if (this.isLandscape() && imageAspect > viewAspect) { this.fitToHeight(); } else { this.fitToWidth(); }
    }
  }

  /* METHOD OVERRIDES */

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Both detectors see every event, so pinches, drags and double taps come from the same stream.
    // Returning true keeps the rest of the gesture coming here. A view built without the pager
    // activity has no detectors and handles touches as a plain image view.
    if (gestureDetector == null) { return super.onTouchEvent(ev); }
    gestureDetector.onTouchEvent(ev);
    scaleDetector.onTouchEvent(ev);
    return true;
  }

  @Override
  protected boolean setFrame(int left, int top, int right, int bottom) {
    // Computed before toggleFit, which compares it with imageAspect. A zero-height frame gives an
    // infinite or NaN ratio.
    this.viewAspect = (float)(right - left) / (bottom - top);     // Update aspect ratio
    this.viewRect = new RectF(left, top, right, bottom);
    // Runs on every layout, but only refits if no fit is in effect yet.
    this.toggleFit();
    this.applyMatrix();
    return super.setFrame(left, top, right, bottom);
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    // The matrix is not rebuilt here. The new bitmap is mapped at the next fit or gesture.
    this.imageAspect = (float)bm.getWidth() / bm.getHeight();     // Update aspect ratio
    this.imageRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
    super.setImageBitmap(bm);
  }

  /* INNER CLASSES */

  // Scale listener for ScaleGestureDetector
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      // Turns the factor into a growth fraction. For example, 1.1 on a 1000 px wide rect adds 100
      // px, 50 on each side.
      final float scale = detector.getScaleFactor() - 1.0f;
      float width = (displayRect.right - displayRect.left) * scale;
      float height = (displayRect.bottom - displayRect.top) * scale;
      displayRect.left -= width / 2;      // Zoom in from the center
      displayRect.right += width / 2;
      displayRect.top -= height / 2;
      displayRect.bottom += height / 2;
      // Clearing the flag first is what lets fitToWidth or fitToHeight below actually run.
      fitted = false;      // Fit dimension subject to change after zoom action

      // Refit the bitmap once it has been zoomed out smaller than the view
      if ((viewAspect > imageAspect && displayRect.bottom - displayRect.top < viewRect.bottom - viewRect.top) || (viewAspect < imageAspect && displayRect.right - displayRect.left < viewRect.right - viewRect.left)) {
        if (imageAspect > viewAspect) { fitToWidth(); } else { fitToHeight(); }
      }
      applyMatrix();
      return true;
    }
  }

  // Gesture listener for GestureDetector
  private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
      // While zoomed (flag false) a double tap resets to the fit. While fitted, it zooms in.
      if (!fitted) {     // Scale bitmap to fit width/height
        toggleFit();
      } else {        // Zoom in around the double tap location
        zoomAt(ev.getX(), ev.getY());
      }
      // zoomAt does not apply the matrix itself, so this call is required on that path.
      applyMatrix();
      return true;
    }

    // Move the bitmap by the scrolled distance
    @Override
    public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
      // Distances are the last position minus the current one, so subtracting moves the image with
      // the finger.
      distanceX = (1.5f) * distanceX;   // Amplify the scrolled distance
      distanceY = (1.5f) * distanceY;
      displayRect.left -= distanceX;
      displayRect.right -= distanceX;
      displayRect.bottom -= distanceY;
      displayRect.top -= distanceY;
      clampToView();
      applyMatrix();
      return true;
    }
  }
}
