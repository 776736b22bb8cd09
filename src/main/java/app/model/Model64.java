/*
 * Empty abstract direct subtype of RootModel declaring no members.
 */
package app.model;

public abstract class Model64 extends RootModel {
}
