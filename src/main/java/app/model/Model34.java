/*
 * Empty abstract direct subtype of RootModel with no members.
 */
package app.model;

public abstract class Model34 extends RootModel {
}
