/*
 * Empty abstract type under Model35; Model06, Model48 and Model67 extend it.
 */
package app.model;

public abstract class Model10 extends Model35 {
}
