// Stand-in for the support library's dynamic-animation module (not served): hands on to androidx.dynamicanimation.
package android.support.animation;

public final class SpringForce {
    public static final float DAMPING_RATIO_LOW_BOUNCY = androidx.dynamicanimation.animation.SpringForce.DAMPING_RATIO_LOW_BOUNCY;
    public static final float STIFFNESS_LOW = androidx.dynamicanimation.animation.SpringForce.STIFFNESS_LOW;
}
