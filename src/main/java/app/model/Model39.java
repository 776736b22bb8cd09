/*
 * An abstract model type that adds nothing to RootModel; subclasses extend it directly.
 */
package app.model;

public abstract class Model39 extends RootModel {
}
