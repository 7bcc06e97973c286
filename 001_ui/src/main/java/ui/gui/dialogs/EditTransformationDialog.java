/*
 * Declares a public class with no fields, constructors or methods.
 */
package ui.gui.dialogs;

public class EditTransformationDialog {
}
