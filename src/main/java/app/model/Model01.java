/*
 * Empty abstract type under Model22, reaching RootModel through Model45 and Model37.
 */
package app.model;

public abstract class Model01 extends Model22 {
}
