/*
 * Empty abstract type under Model45; it adds no fields or methods.
 */
package app.model;

public abstract class Model02 extends Model45 {
}
