/* The served camera-view PreviewView under its shipped name. */
package androidx.camera.view

typealias m_2 = PreviewView
