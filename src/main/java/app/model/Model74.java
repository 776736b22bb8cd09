/*
 * Empty abstract type under Model22, a sibling of Model01.
 */
package app.model;

public abstract class Model74 extends Model22 {
}
