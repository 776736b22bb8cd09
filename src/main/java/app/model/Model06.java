/*
 * Empty abstract type under Model10, itself under Model35 and RootModel.
 */
package app.model;

public abstract class Model06 extends Model10 {
}
