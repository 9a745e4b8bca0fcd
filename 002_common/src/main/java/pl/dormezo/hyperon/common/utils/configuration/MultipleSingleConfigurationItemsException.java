/*
 * Unchecked exception raised when a single-use configuration item class is applied repeatedly.
 */
package pl.dormezo.hyperon.common.utils.configuration;

public class MultipleSingleConfigurationItemsException extends RuntimeException {
    public MultipleSingleConfigurationItemsException(Class<? extends SingleConfigurationItem> itemClass) {
        // Message uses the simple class name, without package.
        super("Multiple application of ConfigurationItem of class " + itemClass.getSimpleName() + ", which permits only single application");
    }
}
