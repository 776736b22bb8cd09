/*
 * Empty abstract type under Model32, which sits beneath Model45.
 */
package app.model;

public abstract class Model07 extends Model32 {
}
