/*
 * Empty abstract type under Model30, a sibling of Model31 and Model62.
 */
package app.model;

public abstract class Model57 extends Model30 {
}
