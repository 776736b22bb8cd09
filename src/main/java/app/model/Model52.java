/*
 * Empty abstract type under Model45, adding nothing to that chain.
 */
package app.model;

public abstract class Model52 extends Model45 {
}
