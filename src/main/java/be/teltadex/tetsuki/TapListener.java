/*
 * Callback receiving a tapped position and whether the tap was long.
 */
package be.teltadex.tetsuki;

public interface TapListener
{
	void onTap(Position position, boolean longTap);
}
