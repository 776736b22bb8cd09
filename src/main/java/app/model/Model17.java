/*
 * Empty abstract direct subtype of RootModel; subclasses must be concrete to instantiate.
 */
package app.model;

public abstract class Model17 extends RootModel {
}
