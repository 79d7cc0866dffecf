// Stand-in for the wheel widget library, written for this project from its callers.
package kankan.wheel.widget;

/**
 * Told of every change of a wheel's current item, whether by the user or by setCurrentItem.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
