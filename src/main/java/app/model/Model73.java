/*
 * Empty abstract type under Model30, alongside Model31, Model57 and Model62.
 */
package app.model;

public abstract class Model73 extends Model30 {
}
