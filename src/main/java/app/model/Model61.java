/*
 * Empty abstract type under Model45, adding no fields or methods.
 */
package app.model;

public abstract class Model61 extends Model45 {
}
