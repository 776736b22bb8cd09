/*
 * Empty abstract direct subtype of RootModel that adds no behavior.
 */
package app.model;

public abstract class Model38 extends RootModel {
}
