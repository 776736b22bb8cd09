/*
 * Empty abstract type under Model45; Model07 extends it further.
 */
package app.model;

public abstract class Model32 extends Model45 {
}
