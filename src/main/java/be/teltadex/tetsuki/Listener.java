/*
 * Abstract callback whose Do method runs an action and reports a boolean.
 */
package be.teltadex.tetsuki;

public abstract class Listener {
    public abstract boolean Do();
}
