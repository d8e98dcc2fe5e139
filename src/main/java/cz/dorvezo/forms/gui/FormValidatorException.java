package cz.dorvezo.forms.gui;

/**
 * Thrown by a form widget whose current value is not valid.
 */
public class FormValidatorException extends Exception {
}
