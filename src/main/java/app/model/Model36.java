/*
 * Empty abstract type under Model37, alongside Model45 at that level.
 */
package app.model;

public abstract class Model36 extends Model37 {
}
