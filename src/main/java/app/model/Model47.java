/*
 * Empty abstract direct subtype of RootModel adding no fields.
 */
package app.model;

public abstract class Model47 extends RootModel {
}
