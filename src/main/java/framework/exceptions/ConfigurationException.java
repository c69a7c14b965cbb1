package framework.exceptions;

/**
 * Thrown when a configuration is missing or wrong.
 */
public class ConfigurationException extends Exception {

  public ConfigurationException(String message) {
    super(message);
  }
}
