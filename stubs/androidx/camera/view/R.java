/*
 * The R class that the Android build generates for the served camera-view AAR from its R.txt
 * (Maven takes only the AAR's classes.jar). Its attributes have no ids here, so a PreviewView
 * takes its default implementation mode and scale type.
 */
package androidx.camera.view;

public final class R {
  public static final class styleable {
    public static final int[] PreviewView = {0x0, 0x0};
    public static final int PreviewView_implementationMode = 0;
    public static final int PreviewView_scaleType = 1;
  }
}
