/*
 * Empty abstract type under Model45, sharing that parent with many siblings.
 */
package app.model;

public abstract class Model18 extends Model45 {
}
