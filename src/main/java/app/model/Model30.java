/*
 * Empty abstract direct subtype of RootModel; Model31, Model57, Model62 and Model73 extend it.
 */
package app.model;

public abstract class Model30 extends RootModel {
}
