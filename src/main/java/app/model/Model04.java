/*
 * Empty abstract direct subtype of RootModel with no added members.
 */
package app.model;

public abstract class Model04 extends RootModel {
}
