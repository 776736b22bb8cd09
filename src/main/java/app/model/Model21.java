/*
 * Empty abstract type under Model37, a sibling of Model20 and Model28.
 */
package app.model;

public abstract class Model21 extends Model37 {
}
