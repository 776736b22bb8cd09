/*
 * Empty abstract type under Model37; it is the most extended parent here.
 */
package app.model;

public abstract class Model45 extends Model37 {
}
