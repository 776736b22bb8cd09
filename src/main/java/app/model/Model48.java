/*
 * Empty abstract type under Model10, sharing that parent with Model06 and Model67.
 */
package app.model;

public abstract class Model48 extends Model10 {
}
