package androidx.media3.effect
// PLACEHOLDER (skeleton)
class u0_2(overlays: List<Q2.c_2>)
