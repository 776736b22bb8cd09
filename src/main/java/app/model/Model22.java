/*
 * Empty abstract type under Model45; Model01 and Model74 extend it.
 */
package app.model;

public abstract class Model22 extends Model45 {
}
