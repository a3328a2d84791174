/*
 * Unchecked exception for license failures that can carry a product name; with two arguments,
 * LicenseExceptionHandler builds the message.
 */
package beldetia.license;

public class LicenseException extends RuntimeException {
	private String product = null;

	public LicenseException(String msg) {
		super(msg);
	}

	public LicenseException(String product, String msg) {
		this(LicenseExceptionHandler.getInstance().generateMessage(product));
		this.product = product;
	}
	
	public String getProduct() {
		return product;
	}
}
