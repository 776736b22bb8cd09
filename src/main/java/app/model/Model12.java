/*
 * Empty abstract direct subtype of RootModel; it cannot be instantiated itself.
 */
package app.model;

public abstract class Model12 extends RootModel {
}
