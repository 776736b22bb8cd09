/*
 * Empty abstract type under Model45, which extends Model37 in turn.
 */
package app.model;

public abstract class Model40 extends Model45 {
}
