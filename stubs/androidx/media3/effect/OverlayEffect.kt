/* Stand-in for the media3 transformer's overlay effect (not rebuilt): the overlays it draws per frame. */
package androidx.media3.effect

class OverlayEffect(val overlays: List<BitmapOverlay>)
