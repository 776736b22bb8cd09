/*
 * Empty abstract direct subtype of RootModel with no members of its own.
 */
package app.model;

public abstract class Model15 extends RootModel {
}
