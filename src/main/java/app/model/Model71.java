/*
 * Empty abstract direct subtype of RootModel that declares nothing further.
 */
package app.model;

public abstract class Model71 extends RootModel {
}
