/*
 * Empty abstract type under Model45, adding nothing to Model37's chain.
 */
package app.model;

public abstract class Model72 extends Model45 {
}
