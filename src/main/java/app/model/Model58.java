/*
 * Empty abstract direct subtype of RootModel with no added behavior.
 */
package app.model;

public abstract class Model58 extends RootModel {
}
