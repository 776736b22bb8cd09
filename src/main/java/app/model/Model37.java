/*
 * Empty abstract direct subtype of RootModel; Model45 and several others extend it.
 */
package app.model;

public abstract class Model37 extends RootModel {
}
