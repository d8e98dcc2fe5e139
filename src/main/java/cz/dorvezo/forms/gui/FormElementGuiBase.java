package cz.dorvezo.forms.gui;

/**
 * A form widget reports its current value as a string under its own XML tag.
 */
public interface FormElementGuiBase {
	/**
	 * throws FormValidatorException when current value is not valid
	 */
	public void validatorError() throws FormValidatorException;
	
	/**
	 * @return current value of this visual element
	 */
	public String getValue();
	
	/**
	 * @return XML tag that is attached to this gui element
	 */
	public String getXmlTag();
}
