/*
 * Empty abstract direct subtype of RootModel with an empty body.
 */
package app.model;

public abstract class Model75 extends RootModel {
}
