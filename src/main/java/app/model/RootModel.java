/*
 * Common abstract base; implementing Cloneable lets Object.clone copy any subclass instance.
 */
package app.model;

public abstract class RootModel implements Cloneable {
}
