// Stand-in for the support library's dynamic-animation module (not served): hands on to androidx.dynamicanimation.
package android.support.animation;

public final class DynamicAnimation {
    public static final androidx.dynamicanimation.animation.DynamicAnimation.ViewProperty TRANSLATION_X =
            androidx.dynamicanimation.animation.DynamicAnimation.TRANSLATION_X;
    public static final androidx.dynamicanimation.animation.DynamicAnimation.ViewProperty TRANSLATION_Y =
            androidx.dynamicanimation.animation.DynamicAnimation.TRANSLATION_Y;
}
