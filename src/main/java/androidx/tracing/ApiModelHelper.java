package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/** Static wrappers around platform API calls. */
public final class ApiModelHelper {

  /**
   * Returns the foreground drawable of the given AppBarLayout.
   *
   * @param appBarLayout the AppBarLayout whose foreground is retrieved
   * @return Drawable of the AppBarLayout's foreground
   */
  public static Drawable getAppBarForeground(AppBarLayout appBarLayout) {
    return appBarLayout.getForeground();
  }

  /**
   * Creates an ExifInterface reading from the given stream.
   *
   * @param inputStream the abstraction of the byte contents
   * @return an ExifInterface object reading from the given inputStream
   */
  public static ExifInterface createExifInterface(InputStream inputStream)
      throws IOException {
    // This method never closes the stream, so the caller keeps ownership of it; an IOException
    // from reading propagates unchanged.
    return new ExifInterface(inputStream);
  }

  /** See {@link DrawerLayout#getRootWindowInsets()}. */
  public static WindowInsets getDrawerRootWindowInsets(DrawerLayout drawerLayout) {
    return drawerLayout.getRootWindowInsets();
  }

  /** Returns a new instance of TouchDelegateInfo based upon given mapping. */
  public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(
      Map targetMap) {
    // The raw Map is passed through unchecked, so its key and value types are not verified at
    // compile time.
    return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
  }

  /** Set the content MIME types that are supported by a target editor. */
  public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
    // The caller's array reference is stored as is, not copied, so later changes to that array
    // show through this EditorInfo.
    editorInfo.contentMimeTypes = contentMimeTypes;
  }

  /** See {@link ViewPager2#saveAttributeDataForStyleable(Context, int[], AttributeSet, TypedArray, int, int)}. */
  public static void saveAttributeDataForStyleable(
      ViewPager2 viewPager2,
      Context context,
      int[] attrs,
      AttributeSet attributeSet,
      TypedArray t,
      int defStyleAttr,
      int defStyleRes) {
    // Arguments are forwarded in the same order; a null viewPager2 throws NullPointerException
    // here.
    viewPager2.saveAttributeDataForStyleable(
        context, attrs, attributeSet, t, defStyleAttr, defStyleRes);
  }

  /** See {@link AppBarLayout#setKeyboardNavigationCluster(boolean)}. */
  public static void setAppBarKeyboardNavigationCluster(
      AppBarLayout appBarLayout, boolean isCluster) {
    appBarLayout.setKeyboardNavigationCluster(isCluster);
  }
}
