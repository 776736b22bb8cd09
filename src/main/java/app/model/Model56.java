/*
 * Empty abstract direct subtype of RootModel that declares nothing.
 */
package app.model;

public abstract class Model56 extends RootModel {
}
