/*
 * Empty abstract direct subtype of RootModel with nothing declared.
 */
package app.model;

public abstract class Model43 extends RootModel {
}
