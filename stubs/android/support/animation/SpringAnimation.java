// Stand-in for the support library's dynamic-animation module (not served): hands on to androidx.dynamicanimation.
package android.support.animation;

import androidx.dynamicanimation.animation.FloatPropertyCompat;

public class SpringAnimation {
    private final androidx.dynamicanimation.animation.SpringAnimation animation;

    public <K> SpringAnimation(K object, FloatPropertyCompat<K> property, float finalPosition) {
        animation = new androidx.dynamicanimation.animation.SpringAnimation(object, property, finalPosition);
    }

    /**
     * Returns androidx's SpringForce, not the support library's SpringForce type.
     */
    public androidx.dynamicanimation.animation.SpringForce getSpring() {
        return animation.getSpring();
    }

    public void start() {
        animation.start();
    }
}
