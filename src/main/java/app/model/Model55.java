/*
 * Empty abstract type under Model45, three levels below RootModel.
 */
package app.model;

public abstract class Model55 extends Model45 {
}
