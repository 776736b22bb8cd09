/*
 * Empty abstract direct subtype of RootModel; Model10 and Model11 extend it.
 */
package app.model;

public abstract class Model35 extends RootModel {
}
